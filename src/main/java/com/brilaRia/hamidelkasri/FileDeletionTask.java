/*
 * Deletes one file through AsyncTask. doInBackground deletes the first path on a worker thread,
 * and onPostExecute hands the outcome to the callback on the main thread.
 */
package com.brilaRia.hamidelkasri;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on the main thread.
 */
public class FileDeletionTask extends AsyncTask<String, Void, Boolean> {
    public interface DeletionCallback {
        void onComplete(boolean success);
    }

    private final DeletionCallback callback;

    public FileDeletionTask(DeletionCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. The result is false whenever nothing was deleted, including when
        // the file does not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
