/*
 * Turns an asset descriptor into an open stream in the inherited audio field.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.content.res.AssetFileDescriptor;

/**
 * Opens a bundled track and hands the open stream to the listener, which closes it.
 */
public class AssetMetadataLoader extends LoaderTask<AssetFileDescriptor> {
    public AssetMetadataLoader(LoaderListener listener) {
        super(listener);
    }

    @Override
    void load(AssetFileDescriptor afd) throws Exception {
        // A failing open throws out of load to its caller.
        audio = afd.createInputStream();
    }
}
