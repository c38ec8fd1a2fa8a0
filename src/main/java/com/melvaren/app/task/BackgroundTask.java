/*
 * Runs doInBackground on a new named thread, then posts its boolean result to the main looper for
 * onPostExecute. Cancellation is cooperative: cancel sets a flag and may interrupt the thread.
 * doInBackground has to poll isCancelled itself.
 */
package com.melvaren.app.task;

import android.os.Handler;
import android.os.Looper;

/**
 * 描述：后台任务, doInBackground在自己的线程里执行, 结果在主线程交给onPostExecute
 */
public abstract class BackgroundTask {

    /**
     * Volatile because the flag is written by the caller's thread and read from the worker thread.
     */
    private volatile boolean cancelled;

    private Thread thread;

    public BackgroundTask() {
    }

    public abstract boolean doInBackground();

    public void onPostExecute(Boolean result) {
    }

    public void execute() {
        start();
    }

    public synchronized void start() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean result = doInBackground();
                // A Handler on the main looper delivers the result on the UI thread. The post
                // always happens, even after cancel, so onPostExecute should check isCancelled if
                // that matters.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }, getClass().getName());
        // Each call creates a new thread; a second start replaces the stored reference, and cancel
        // then interrupts only the latest thread.
        thread.start();
    }

    public synchronized boolean cancel(boolean mayInterrupt) {
        cancelled = true;
        if (mayInterrupt && thread != null) {
            thread.interrupt();
        }
        return true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
