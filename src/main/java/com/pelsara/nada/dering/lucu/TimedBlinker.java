/*
 * Repeats a caller's tick on the main looper: start() schedules a runnable that runs the tick and
 * re-posts itself after 500 ms, until stop() drops it.
 */
package com.pelsara.nada.dering.lucu;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class TimedBlinker
{
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public TimedBlinker(Runnable tick)
    {
        this.tick = tick;
    }

    public void start()
    {
        // Dropping any pending loop first means calling start() twice never runs two chains of
        // ticks at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop()
    {
        handler.removeCallbacks(loop);
    }
}
