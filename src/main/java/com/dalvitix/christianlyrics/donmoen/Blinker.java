/*
 * Repeats a tick on the main looper. The wrapping runnable runs the caller's tick and then posts
 * itself again after interval milliseconds for as long as running stays true, so clearing running
 * ends the loop after the current tick.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every interval milliseconds on the main thread while running. Callers start it by
 * posting runnable and setting running, and stop it with removeCallbacks and running = false.
 */
public class Blinker {
    public boolean running;
    public Handler handler = new Handler(Looper.getMainLooper());
    public long interval = 500;
    public Runnable runnable;

    public Blinker(final Runnable tick) {
        runnable = new Runnable() {
            @Override
            public void run() {
                tick.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
