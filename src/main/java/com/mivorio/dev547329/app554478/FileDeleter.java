/*
 * Runs File.delete off the main thread and passes its boolean result to the callback.
 */
package com.mivorio.dev547329.app554478;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its callback, on the main thread, whether it went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false also covers a file that did not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
