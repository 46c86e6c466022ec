/*
 * Holds the counters and song title read from a stream server's status line; StreamMetadataLoader
 * fills a fresh instance for each request, and one all-zero instance means there is no
 * information.
 */
package com.dalvitix.christianlyrics.donmoen;

/**
 * What a live stream's server reports about it: status (0 offline), listener counts, bitrate and
 * the song now playing.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /**
     * The counters start at zero, which is why the shared empty instance reads as status 0,
     * offline.
     */
    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    String songTitle = "";

    /**
     * The one shared instance that means "no stream information"; callers compare by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The song now playing; never null.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
