/*
 * Sets the dashboard to keep its action bar and show ads, and lists its sections from the
 * activity_000_classes array, the same list that openAppUri checks.
 */
package com.dalvitix.christianlyrics.donmoen;

/**
 * The launcher: the app's dashboard, with its action bar and ads.
 */
public class MainActivity extends DashboardActivity {

    @Override
    protected boolean isActionBarHidden() {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return true;
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
