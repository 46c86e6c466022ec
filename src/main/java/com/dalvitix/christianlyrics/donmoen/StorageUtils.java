/*
 * Reports whether external storage is mounted for writing and whether queued downloads start on
 * their own; both are static checks that keep no state.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.os.Environment;

/**
 * The external storage the audio cache lives on.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * True when external storage is mounted and writable.
     */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so read-only, removed or shared storage all give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether queued items start downloading by themselves. No user setting here turns it on.
     */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
