/*
 * Holds static lookups only, so the private constructor prevents instances. The accent colour is
 * resolved through ThemeUtils from the context's theme, and the name from the application label
 * through the package manager.
 */
package com.selratia.ensay;

import android.content.Context;

/**
 * App-wide values the screens read once.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * The theme's accent colour (R.attr.colorAccent).
     */
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name for shared text. The screens pass their accent colour along; the name does
     * not depend on it.
     */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
