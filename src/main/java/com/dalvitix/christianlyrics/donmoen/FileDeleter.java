/*
 * Removes one file on a background thread and hands the result of File.delete to the callback on
 * the main thread.
 */
package com.dalvitix.christianlyrics.donmoen;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and answers on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path passed to execute is deleted; a missing file gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
