/*
 * Run by AudioCacheMap.setStatus on its caller's thread, lock released.
 */
package com.dalvitix.christianlyrics.donmoen;

/**
 * Told of every status an AudioCacheMap sets.
 */
public interface AudioCacheStatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
