package com.selratia.ensay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The track-info paths that only the screens with track-info callbacks have. The status page,
 * asset tag and unopenable asset paths run for every screen in ScreenTest.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoCallbackTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio553963.class},
                {Audio553965.class},
        });
    }

    private final Class<? extends Activity> type;
    private Screens screens;

    public TrackInfoCallbackTest(Class<? extends Activity> type) {
        this.type = type;
    }

    @After
    public void tearDown() {
        this.screens.close();
    }

    @Test
    public void trackInfoWithoutAPendingItemShowsTheError() throws IOException {
        this.screens = new Screens();
        Activity screen = this.screens.start(this.type);
        screen.showDialog(3);
        this.screens.idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
