/*
 * Turns a millisecond position into minutes and zero-padded seconds, dropping any fraction of a
 * second.
 */
package com.dalvitix.christianlyrics.donmoen;

import java.util.Locale;

/**
 * Formats playback positions as "m:ss".
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * A negative position gives "0:00".
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        // Minutes do not roll over into hours: 61500 ms gives 1:01 and 3600000 ms gives 60:00.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
