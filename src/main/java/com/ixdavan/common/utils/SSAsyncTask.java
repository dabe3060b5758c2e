package com.ixdavan.common.utils;

import android.os.AsyncTask;

/**
 * The app's background task: subclasses do their work in doInBackground (calling super's at the end)
 * and show it in onPostExecute.
 */
public class SSAsyncTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    /**
     * Runs the task on the shared pool, so that tasks started together don't wait for each other.
     */
    public void startTask() {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
