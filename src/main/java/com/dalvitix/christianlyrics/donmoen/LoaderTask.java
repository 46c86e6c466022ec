/*
 * Runs a subclass's load on a background thread for the first source given to execute, after
 * building an AudioItem whose uri is that source when it is a string. The result of load decides
 * in onPostExecute whether the listener gets the audio and info fields that load filled, or an
 * error. Those fields are written in the background step and read only afterwards on the main
 * thread. A cancelled task skips onPostExecute and closes any stream that load opened.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/**
 * Loads a track's metadata in the background and answers its listener on the main thread, unless
 * cancelled first.
 */
public abstract class LoaderTask<P> extends AsyncTask<P, Void, Boolean> {
    private final LoaderListener listener;
    AudioItem item;
    InputStream audio;
    /**
     * Starts empty, so a load that only opens audio still passes info on.
     */
    StreamInfo info = StreamInfo.empty();

    protected LoaderTask(LoaderListener listener) {
        this.listener = listener;
    }

    /**
     * Fills audio and info from the source; any exception reports an error.
     */
    abstract void load(P source) throws Exception;

    /**
     * Opens a GET request on the url. The User-Agent makes stream servers answer with their pages
     * rather than the stream.
     */
    static InputStream open(String url) throws Exception {
        return UrlDownloader.openConnection(url, null,
                Collections.singletonMap("User-Agent", "Mozilla/5.0"), 30000, 60000).getInputStream();
    }

    /**
     * The item handed to the listener names the loaded url (an asset descriptor has none).
     */
    @Override
    @SafeVarargs
    protected final Boolean doInBackground(P... sources) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = sources[0] instanceof String ? (String) sources[0] : null;
        item = builder.build();
        try {
            load(sources[0]);
            return true;
        } catch (Exception ex) {
            // Every exception, including a ClassCastException from a source of the wrong type,
            // becomes an error report rather than a crash.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean loaded) {
        if (loaded) {
            listener.onTrackInfoLoaded(item, audio, info);
        } else {
            listener.onError(item);
        }
    }

    /**
     * No listener takes an audio stream opened before the cancel, so it is closed here.
     */
    @Override
    protected void onCancelled() {
        try {
            if (audio != null) {
                audio.close();
            }
        } catch (IOException ex) {
            // ignore
        }
    }
}
