/*
 * Runs posted tasks on this thread's own looper, creating the Handler lazily on the first post or
 * postDelayed.
 */
package com.brarefen.analytics;

import android.os.Handler;
import android.os.HandlerThread;

public class WorkerThread extends HandlerThread{
    private Handler handler;

    public WorkerThread(String name) {
        super(name);
    }

    void post(Runnable task) {
        waitForInitialization();
        handler.post(task);
    }

    void postDelayed(Runnable task, long delayInMs) {
        waitForInitialization();
        handler.postDelayed(task, delayInMs);
    }

    /**
     * Synchronized so that two first posts build only one Handler. getLooper() waits only on a
     * started thread, so start() must come first.
     */
    private synchronized void waitForInitialization() {
        if (handler == null) {
            this.handler = new Handler(getLooper());
        }
    }
}
