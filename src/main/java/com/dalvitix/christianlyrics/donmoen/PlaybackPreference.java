/*
 * Lists the playback modes; streaming is the only one.
 */
package com.dalvitix.christianlyrics.donmoen;

/**
 * How tracks are played.
 */
public enum PlaybackPreference {
    STREAM
}
