/*
 * Abstract base activity for dashboard screens. Subclasses decide whether the action bar is hidden
 * and whether ads show. On creation it either turns off the action bar's up arrow or finds this
 * class's position in the list from getActivityClasses. It then may load a content banner and
 * always reports the creation to AdHelper. The options menu adds an always-visible share item, and
 * other selections fall through to OptionsMenuHandler and then to the superclass.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

    /**
     * When this returns true, onCreate turns off the up arrow and skips the class-index lookup, so
     * classIndex stays -1.
     */
    protected abstract boolean isActionBarHidden();

    protected abstract boolean shouldShowAds();

    private ImageView backgroundImage;

    /**
     * Position of this activity's class in getActivityClasses(). It stays -1 when the action bar
     * is hidden or when no entry matches.
     */
    int classIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isActionBarHidden()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(false);
        } else if (classIndex == -1) {
            // Find this activity's position in the configured activity class list
            String[] activityClasses = getActivityClasses();
            // Entries are names relative to the app package. For example, with entries {"A", "B"}
            // and this class being <package>.B, the loop stops at i = 1, and classIndex becomes 1.
            final String activityClassName = getClass().getName();
            final String fullActivityClassPrefix = getPackageName() + ".";
            int foundIdx = -1;
            int len = activityClasses.length;
            for (int i = 0; i < len; i++) {
                if (activityClassName.equals(fullActivityClassPrefix + activityClasses[i])) {
                    foundIdx = i;
                    break;
                }
            }
            classIndex = foundIdx;
        }

        // The banner goes into the layout's contentAdLayout view, so a subclass that enables ads
        // needs that view in its layout.
        if (shouldShowAds())
            AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.BannerPlacement.CONTENT);

        AdHelper.onActivityCreated();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both drawables are cleared before the reference is dropped, so the view no longer holds
        // any image after destruction.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        if (menuInflater != null)
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);

        // The share item is added in code after the inflated menu resource, so it appears after
        // that resource's items.
        MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Share is checked first, then OptionsMenuHandler, then the superclass. An item is passed
        // on only when the earlier step did not claim it.
        if (itemId == R.id.share) {
            startActivity(IntentUtils.createShareIntent(this));
            return true;
        } else if (OptionsMenuHandler.handleItemSelected(this, item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
