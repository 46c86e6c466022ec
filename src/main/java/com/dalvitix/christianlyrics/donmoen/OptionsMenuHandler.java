/*
 * Handles the action bar's home item by finishing the screen, and reports every other item as
 * unhandled so the caller's own menu code can take it.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Menu items every screen shares: Up (home) finishes a section, back to the dashboard below it.
 */
public final class OptionsMenuHandler {
    private OptionsMenuHandler() {
    }

    public static boolean handleItemSelected(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
