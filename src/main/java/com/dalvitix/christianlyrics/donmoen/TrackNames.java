/*
 * Builds the label shown for a zero-based playlist index from the track_name string resource.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.content.Context;

/**
 * Display names for playlist positions.
 */
public final class TrackNames {
    private TrackNames() {
    }

    /**
     * "Track 3" for index 2; an empty string when no track is selected (index -1 or less).
     */
    public static String getTrackName(Context context, int index) {
        // The index goes up by one because labels count from 1 while playlist indexes count from
        // 0.
        return index < 0 ? "" : context.getString(R.string.track_name, index + 1);
    }
}
