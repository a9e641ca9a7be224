/*
 * Runs a task on the main looper every 500 ms. start posts a tick that runs the task and then
 * posts itself again, and stop clears the flag and removes whichever tick is pending; the first
 * run comes 500 ms after start, not at once.
 */
package com.velvibex.jekafo.mali;

import android.os.Handler;
import android.os.Looper;

/** Runs a runnable every half second on the main thread between start() and stop(). */
final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTimer(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // The flag stops a second start from posting a second self-reposting tick, which would run
        // the task twice per interval.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
