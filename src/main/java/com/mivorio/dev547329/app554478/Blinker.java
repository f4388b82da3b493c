/*
 * Repeats a given tick on the main thread every 500 ms by having the posted runnable post itself
 * again after each tick; the running flag keeps start from posting a second loop.
 */
package com.mivorio.dev547329.app554478;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, from start() until stop().
 */
class Blinker {

    private static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLISECS);
        }
    };

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    // A second start while running does not add a second loop.
    void start() {
        if (!running) {
            running = true;
            // The first tick comes after one interval, not at once.
            handler.postDelayed(loop, INTERVAL_MILLISECS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
