/*
 * Gives every audio screen the same start-up order. The subclass's layout hook runs inside
 * onCreate before the action bar is read. onPostCreate runs after the subclass's own onCreate has
 * built its views. The ad callback is queued on the decor view, so it runs after both. The
 * subclass's abstract answers decide whether the action bar stays and whether Up appears, and
 * ActivityHelper supplies the Up answer by loading the screen's parent class names through
 * reflection.
 */
package com.selratia.ensay;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. It sets the screen's layout through the setContentView() hook,
 * shows Up only where a parent screen is reachable, sets the title on the action bar, hands the
 * action bar's colours to the screen and lets it load its ad once its window is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs before getSupportActionBar. This way the screen's layout is in place
        // before the action bar is configured, and before a subclass looks up views after
        // super.onCreate returns.
        this.setContentView();

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            if (!this.isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has built its views in onCreate, so the colours can be applied to them.
        ActionBar actionBar = this.getSupportActionBar();
        // -1 is passed when there is no action bar. Audio553966.applyThemeColor reads -1 as
        // "derive the colour from the toolbar theme".
        int titleColor = actionBar != null ? ThemeUtils.getActiveColor(actionBar.getThemedContext()) : -1;
        this.onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), titleColor);

        // Posting to the decor view puts the ad load behind the work the main thread is already
        // doing, so it runs after creation finishes. This happens on every onPostCreate, including
        // after a recreation.
        this.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                AndromoActivity.this.onDelayedAdLoad();
            }
        });
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        this.setTitle(resId);
    }

    /**
     * Called once the action bar's colours are known.
     * @param defaultBackgroundColor the action bar's background (colorPrimary), -1 if none
     * @param defaultTitleColor the action bar's title colour, -1 if none
     */
    protected void onToolbarSwatchReady(int defaultBackgroundColor, int defaultTitleColor) {
    }

    /**
     * Called once after onCreate, when the window is up, for the screen to load its ad.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu a screen has inflated; showMenu is what the screen's
     * onCreateOptionsMenu(Menu) returns.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu is shown only when both the platform's answer and showMenu are true.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up item. Finishing returns to whatever screen lies below in the
        // back stack; no parent screen is started.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens Up leads to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * Whether Up is shown.
     */
    protected abstract boolean isParentReachable();

    /**
     * Whether the action bar is shown.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Tells whether a screen has a parent to go Up to.
     */
    public static class ActivityHelper {

        /**
         * True when one of the screen's parent class names names a class of the app. The theme
         * name is not part of the check.
         */
        public boolean isReachable(Activity activity, String themeName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // Names are tried in array order, and the first one that loads returns true. An empty
            // array gives false. Class.forName also initialises any class it loads.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }
}
