package com.dalvitix.christianlyrics.donmoen;

import android.util.Log;

/**
 * Plain stand-in for the analytics service, which is not rebuilt here: it logs each event.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public static void sendEvent(String category, String action, String label) {
        trackEvent(category, action, label);
    }

    public static void trackAction(String action) {
        Log.i(TAG, action);
    }
}
