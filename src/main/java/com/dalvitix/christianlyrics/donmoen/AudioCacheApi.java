package com.dalvitix.christianlyrics.donmoen;

/**
 * Marks the audio cache that the radio screen talks to (AudioCacheService).
 */
public interface AudioCacheApi {
}
