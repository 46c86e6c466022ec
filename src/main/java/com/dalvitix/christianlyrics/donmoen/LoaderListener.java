/*
 * Callback pair that LoaderTask calls from onPostExecute: one for a load that succeeded and one
 * for a load that threw.
 */
package com.dalvitix.christianlyrics.donmoen;

import java.io.InputStream;

/**
 * Hears a metadata loader's result on the main thread.
 */
public interface LoaderListener {
    /**
     * The audio stream is open (the listener closes it) or null when the loader read only stream
     * information.
     */
    void onTrackInfoLoaded(AudioItem item, InputStream audio, StreamInfo info);

    void onError(AudioItem item);
}
