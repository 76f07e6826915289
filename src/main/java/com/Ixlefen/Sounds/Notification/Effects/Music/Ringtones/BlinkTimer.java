package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running is set. The owner starts it by
 * posting runnable (with a delay of interval) and setting running; reset() stops it.
 */
public class BlinkTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    public long interval = 500L;
    public boolean running;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (!running) return;
                task.run();
                handler.postDelayed(this, interval);
            }
        };
    }

    public void reset() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
