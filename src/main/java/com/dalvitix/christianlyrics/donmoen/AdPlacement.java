/*
 * Holds the banner placement enum; the class itself is never instantiated.
 */
package com.dalvitix.christianlyrics.donmoen;

/**
 * Where a banner goes on a screen.
 */
public final class AdPlacement {
    private AdPlacement() {
    }

    public enum BannerPlacement {
        CONTENT
    }
}
