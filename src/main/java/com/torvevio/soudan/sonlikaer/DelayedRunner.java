/*
 * Repeats a task on the main looper every 500 ms until stopped, checking the running flag before
 * each run.
 */
package com.torvevio.soudan.sonlikaer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread while running is set. The caller sets running
 * and posts runnable to start it; stop ends it.
 */
public class DelayedRunner
{
    volatile boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500;
    final Runnable runnable;

    public DelayedRunner(final Runnable task)
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The flag is checked before each run, so a post made while running is false does
                // nothing, and a run already queued when stop is called ends here.
                if (running)
                {
                    task.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    void stop()
    {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
