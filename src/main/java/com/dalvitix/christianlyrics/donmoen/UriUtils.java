/*
 * Prepares URIs before they leave the app: one method returns the link unchanged, and the other
 * normalises its scheme.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.net.Uri;

/**
 * The URIs the web screens hand on to other apps.
 */
public final class UriUtils {
    private UriUtils() {
    }

    /**
     * The URI handed on for a link; the code is passed through as the callers give it.
     */
    public static Uri rewrite(Uri uri, int code) {
        // Returns the same Uri object whatever the code is.
        return uri;
    }

    /**
     * Lower-cases the scheme, since other apps' intent filters match schemes case-sensitively.
     */
    public static Uri toExternalUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
