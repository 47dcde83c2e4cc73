package com.pririvik.app.util;

import android.os.AsyncTask;

/**
 * Handles calling of AsyncTask.executeOnExecutor() on the thread pool executor.
 */
public abstract class Async extends AsyncTask<Void, Void, Void> {

    /**
     * Uses the shared thread pool, so several tasks may run at once.
     */
    public void execute() {
        super.executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

}
