package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It lays out the screen through setContentView(), installs the
 * toolbar as the action bar, offers Up when a parent activity is reachable, and calls the hooks
 * below at the points their names say.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Delay between onResume and onDelayedAdLoad. */
    private static final long AD_LOAD_DELAY_MS = 500L;

    private final Handler adHandler = new Handler();
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Decides whether an activity has a parent screen to go Up to.
     */
    public static class NavigationHelper {

        /**
         * True when the activity is an AndromoActivity whose getParentClassNamesArray() names an
         * activity class other than its own. The names are simple class names in the app's
         * package. The style argument is not used.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) return false;
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) return false;
            String ownName = activity.getClass().getName();
            String packageName = activity.getPackageName() + ".";
            for (String name : names) {
                if (name != null && name.length() > 0 && !ownName.equals(packageName + name))
                    return true;
            }
            return false;
        }
    }

    /** Lays out the screen, normally with setContentView(int). */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(ThemeAttrs.getColor(this, R.attr.colorPrimaryDark));

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    /**
     * The swatch is reported after the subclass's onCreate has finished, so the hook can reach
     * every view it lays out. A theme without colorPrimary reports -1 (unknown).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int primaryColor = ThemeAttrs.getColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(primaryColor != 0 ? primaryColor : -1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adHandler.removeCallbacks(adLoader);
        adHandler.postDelayed(adLoader, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onPause() {
        adHandler.removeCallbacks(adLoader);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen, returning to the one below it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sub-classes call this at the end of onCreateOptionsMenu(Menu). addBaseItems asks for the
     * base's own items; there are none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
        else
            setTitle(resId);
    }

    /** Called once the toolbar's colours are known; bodyTextColor is -1 when unknown. */
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
    }

    /** Called once shortly after each onResume (not if the activity pauses first). */
    public void onDelayedAdLoad() {
    }

    /** Simple class names of the parent activities (see NavigationHelper). */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** There is no analytics service: these only supply values. */
    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return new NavigationHelper().isReachable(this, null);
    }

    /** When true, onCreate colours the status bar with the theme's colorPrimaryDark. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
