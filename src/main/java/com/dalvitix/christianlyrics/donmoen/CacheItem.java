/*
 * Holds the cache record of one track, which starts as not cached with an empty file name, status
 * NONE and zero content length; empty() gives such a fresh record.
 */
package com.dalvitix.christianlyrics.donmoen;

/**
 * One entry of an AudioCacheMap. fileName is the absolute path of the cached file; cached says
 * whether that file holds the download.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean cached;
    String fileName = "";
    Status status = Status.NONE;
    int contentLength;

    static CacheItem empty() {
        return new CacheItem();
    }
}
