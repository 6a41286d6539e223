/*
 * Static helpers that read resource ids and colours from a context's theme and wrap a context in
 * an overlay theme. The colour getters read from whatever context they are given, so passing a
 * context from getThemedContext returns the overlay's colours.
 */
package com.selratia.ensay;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values from a context's theme. The colour getters return -1 where the theme has none,
 * the "no colour" value the screens use.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the theme refers to, for example the theme named by
     * R.attr.toolbar_theme; 0 when the theme does not set the attribute.
     */
    public static int resolveResourceId(Context context, int attr) {
        // resolveAttribute with resolveRefs true follows attribute references to the final value;
        // a false result means the theme lacks the attribute, reported as 0, which is never a
        // valid resource id.
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // resourceId is also 0 when the attribute holds an inline value, such as a literal colour,
        // rather than a reference to a resource.
        return value.resourceId;
    }

    /**
     * The context with the given theme laid over its own.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    public static int getActiveColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or fallbackColor when the theme has none.
     */
    public static int getInactiveColor(Context themedContext, int fallbackColor) {
        // Only one attribute is requested, so its colour is at index 0 of the array.
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            // Recycling in finally returns the array to the pool even when getColor throws on a
            // value that is not a colour.
            a.recycle();
        }
    }

    /**
     * The colour of an attribute of the theme, for example R.attr.colorPrimary.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // -1 is the default when the attribute is missing from the theme.
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }
}
