package com.selratia.ensay;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The application of every test (robolectric.properties). The support library's broadcast manager
 * is a static singleton that outlives a test; a new one for each test keeps the screens of earlier
 * tests from receiving this test's broadcasts.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
