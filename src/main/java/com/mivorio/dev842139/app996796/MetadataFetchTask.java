/*
 * Reads one remote file's tags through TrackDetails.read on a background thread and passes the
 * result, possibly null, to the InfoLoadListener on the main thread.
 */
package com.mivorio.dev842139.app996796;

import android.os.AsyncTask;

// Reads a remote audio file's tags in the background: execute(url).
public class MetadataFetchTask extends AsyncTask<String, Void, TrackDetails> implements Cancelable {
    private final InfoLoadListener listener;

    public MetadataFetchTask(InfoLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        return TrackDetails.read(urls[0], null);
    }

    // not called after cancel(true)
    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onInfoLoaded(details);
    }
}
