/*
 * Deletes a list of file paths on a background thread and hands one overall result to an optional
 * listener on the main thread.
 */
package com.mivorio.dev842139.app996796;

import android.os.AsyncTask;

import java.io.File;

// deletes the given files in the background and reports on the main thread
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onFinished(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting the remaining paths after a failure; any
            // failed delete makes the result false, and an empty list gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onFinished(success);
        }
    }
}
