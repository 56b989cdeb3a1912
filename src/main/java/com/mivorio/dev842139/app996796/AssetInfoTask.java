/*
 * Reads an audio asset's track details on a worker thread and delivers them to an InfoLoadListener
 * on the main thread. doInBackground passes a null first argument and the descriptor to
 * TrackDetails.read, and whatever that returns goes unchanged to onInfoLoaded in onPostExecute.
 */
package com.mivorio.dev842139.app996796;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;

// Reads an asset's tags in the background: execute(getAssets().openFd(path)). The asset must be
// stored uncompressed for openFd. The descriptor is closed when done.
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackDetails> implements Cancelable {
    private final InfoLoadListener listener;

    public AssetInfoTask(InfoLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... assets) {
        try {
            // Only the first descriptor is read, so execute must be given at least one.
            return TrackDetails.read(null, assets[0]);
        } finally {
            try {
                assets[0].close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    // not called after cancel(true)
    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onInfoLoaded(details);
    }
}
