/*
 * Sorts the links the web screens meet (app links, pages to load in place, numbers to dial) and
 * turns URLs into short text for display; every method is static and keeps no state.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.net.Uri;

/**
 * How the web screens sort and show the links their pages follow.
 */
public final class UrlUtils {
    private static final String APP_SCHEME = "andromo";
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UrlUtils() {
    }

    /**
     * True for an andromo: link, which names a section of this app.
     */
    public static boolean isAppUri(Uri uri) {
        // The comparison is case-sensitive, so only a lower-case andromo scheme matches.
        return APP_SCHEME.equals(uri.getScheme());
    }

    public static String toDisplayString(Uri uri) {
        // Percent escapes are decoded, so %20 shows as a space.
        return Uri.decode(uri.toString());
    }

    /**
     * Drops the scheme and cuts a long URL short with an ellipsis.
     */
    public static String shortenForDisplay(String url) {
        String shown = url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://", "");
        // The cut keeps 39 characters and adds one ellipsis, so a shortened result is exactly 40
        // characters long; a URL without :// such as mailto:x keeps its scheme.
        return shown.length() <= MAX_DISPLAY_LENGTH ? shown : shown.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /**
     * True for http(s) pages and the app's bundled asset pages.
     */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || uri.toString().startsWith(ASSET_PREFIX);
    }

    /**
     * The tel: URI that ACTION_DIAL fills the dialer with.
     */
    public static Uri toDialUri(Uri uri) {
        // The scheme-specific part becomes the number, so tel:12345 gives 12345, and fromParts
        // encodes it again.
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }
}
