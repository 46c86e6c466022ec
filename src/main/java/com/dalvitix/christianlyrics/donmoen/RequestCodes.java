/*
 * Hands out increasing ints from an atomic counter, starting at 1, so concurrent callers get
 * distinct codes.
 */
package com.dalvitix.christianlyrics.donmoen;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, unique for the life of the process.
 */
public final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.incrementAndGet();
    }
}
