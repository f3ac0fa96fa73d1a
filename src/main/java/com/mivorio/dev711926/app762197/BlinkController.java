package com.mivorio.dev711926.app762197;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main thread, from start() until stop(). Calling start()
 * while running restarts the interval rather than adding a second series of ticks.
 */
public final class BlinkController {
    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A tick already posted when stop() runs, even one that action itself stopped, does
            // nothing and is not reposted.
            if (running) {
                action.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkController(Runnable action) {
        this.action = action;
    }

    public void start() {
        // Removing first keeps a restart from leaving two tick chains queued.
        handler.removeCallbacks(tick);
        running = true;
        // The first tick comes one interval after start(), not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
