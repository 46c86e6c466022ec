/*
 * Opens a track URL through the inherited open and stores the stream in the audio field for the
 * listener; nothing is read from it here.
 */
package com.dalvitix.christianlyrics.donmoen;

/**
 * Opens a track's url and hands the open stream to the listener, which closes it.
 */
public class UrlMetadataLoader extends LoaderTask<String> {
    public UrlMetadataLoader(LoaderListener listener) {
        super(listener);
    }

    @Override
    void load(String url) throws Exception {
        audio = open(url);
    }
}
