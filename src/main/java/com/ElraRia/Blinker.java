/*
 * Repeats a caller's action on the main looper: tick runs the action and then reposts itself, so
 * each run schedules the next, and the chain lasts until stop() removes the pending tick.
 */
package com.ElraRia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second from start() until stop().
 */
public class Blinker {
    private static final int INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable action) {
        this.action = action;
    }

    /**
     * A running blinker starts over, so it never ticks twice per interval.
     */
    public void start() {
        handler.removeCallbacks(tick);
        // The first tick runs at once rather than after one interval.
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
