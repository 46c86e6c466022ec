package com.dalvitix.christianlyrics.donmoen;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void loadBanner(Activity activity, LinearLayout container, AdPlacement.BannerPlacement placement) {
    }

    public static void onActivityCreated() {
    }

    public static void onActivityRestart() {
    }
}
