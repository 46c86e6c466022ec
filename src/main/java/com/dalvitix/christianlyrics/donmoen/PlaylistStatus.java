/*
 * States of loading, expanding and saving the playlist, each paired with its success, failure or
 * cancel outcome.
 */
package com.dalvitix.christianlyrics.donmoen;

/**
 * What the playlist manager last did with the playlist; it keeps the name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
