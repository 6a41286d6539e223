/*
 * Calls the tick every 500 ms on the main looper from start() until stop(), through one Runnable
 * that runs the tick and then re-posts itself. The running flag keeps a second start() from
 * queuing a second loop.
 */
package com.selratia.ensay;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed interval, from start() until stop(). Starting it
 * again while it runs changes nothing.
 */
public final class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            BlinkTimer.this.tick.run();
            BlinkTimer.this.handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (this.running) {
            return;
        }
        this.running = true;
        // The first tick comes one full interval after start(), not at once.
        this.handler.postDelayed(this.loop, INTERVAL_MS);
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.loop);
    }
}
