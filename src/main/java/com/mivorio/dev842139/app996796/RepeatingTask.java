package com.mivorio.dev842139.app996796;

import android.os.Handler;

// RepeatingTask uses a handler to execute a repeating task.
public final class RepeatingTask {
    // task to execute every interval milliseconds
    Runnable task;
    // wrapper around the task that handler executes
    Runnable tick;
    // handler instance
    Handler handler;
    // interval in milliseconds for task execution
    int intervalMs = 500;
    // whether the task is running
    private boolean running;

    public RepeatingTask(Runnable runnable) {
        task = runnable;

        // The task runs first and is then reposted, so the interval is counted from the end of
        // each run.
        tick = new Runnable() {
            @Override
            public void run() {
                // A null task ends the chain because nothing is reposted.
                if(task == null) {
                    return;
                }

                // execute task
                task.run();

                // reschedule
                handler.postDelayed(tick, intervalMs);
            }
        };

        // The Handler binds to the constructing thread's Looper, so construct this on a thread
        // that has one.
        handler = new Handler();
    }

    public void start() {
        // if already started don't do anything
        if(running) {
            return;
        }

        // The first run happens one interval after start, not immediately.
        handler.postDelayed(tick, intervalMs);
        running = true;
    }

    public void stop() {
        // This removes only a pending tick; stop can be called when not running.
        handler.removeCallbacks(tick);
        running = false;
    }
}
