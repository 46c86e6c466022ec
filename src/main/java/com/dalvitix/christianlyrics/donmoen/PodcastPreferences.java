/*
 * Answers playback-setting queries with fixed values instead of reading stored settings; the
 * context is not consulted.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.content.Context;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * No setting chooses another way, so tracks are streamed.
     */
    public static PlaybackPreference getPlaybackPreference(Context context) {
        return PlaybackPreference.STREAM;
    }
}
