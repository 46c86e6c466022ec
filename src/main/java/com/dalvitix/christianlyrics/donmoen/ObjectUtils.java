/*
 * Compares two references for equality without throwing when the first one is null.
 */
package com.dalvitix.christianlyrics.donmoen;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * True when both are null or a.equals(b).
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
