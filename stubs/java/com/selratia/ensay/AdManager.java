/*
 * Stand-in for the ad service: it shows no ad and leaves the screen's ad layout empty. The
 * screens call it where the real service would load and refresh their content ad.
 */
package com.selratia.ensay;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load the content ad into adLayout; the stand-in leaves it empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would refresh the loaded ads when a screen restarts.
     */
    public static void refresh() {
    }
}
