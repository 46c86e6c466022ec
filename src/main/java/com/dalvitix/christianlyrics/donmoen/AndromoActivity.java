/*
 * Every section screen passes through onCreate here: the subclass's layout is set, the screen
 * closes itself when isFeatureEnabled() is false, and the action bar shows Up when there is one.
 * After creation, onPostCreate passes -1 colours to applyThemeColors, and menu selections go to
 * OptionsMenuHandler first. Subclasses supply the feature check, title, screen name, layout and
 * section list.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's section screens: sets the subclass's layout, leaves the screen when its
 * feature is not enabled, shows Up and hands unhandled menu items to OptionsMenuHandler.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Decides whether a feature may run. The key "none" is no requirement; any other key names a
     * requirement that nothing in this app grants.
     */
    public static class FeatureGate {
        /**
         * A null key is not "none", so it is refused as well.
         */
        public boolean isEnabled(Context owner, String key) {
            return "none".equals(key);
        }
    }

    protected abstract boolean isFeatureEnabled();

    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract String getScreenName();

    protected abstract void setContentLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set even for a disabled screen, since the subclass's onCreate goes on to
        // look its views up.
        setContentLayout();
        if (!isFeatureEnabled()) {
            // finish() only schedules the close; the rest of this method and the subclass's
            // onCreate still run.
            finish();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 is "no colour": the screens keep the colours of their theme.
        applyThemeColors(-1, -1);
    }

    protected void setActivityTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Empty here, so the -1 values from onPostCreate change nothing unless a subclass overrides
     * it.
     */
    protected void applyThemeColors(int primary, int primaryDark) {
    }

    public void refreshAds() {
    }

    boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The platform's handling runs only when OptionsMenuHandler returns false for the item.
        return OptionsMenuHandler.handleItemSelected(this, item) || super.onOptionsItemSelected(item);
    }
}
