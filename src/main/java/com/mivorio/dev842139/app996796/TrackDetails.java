/*
 * read opens a MediaMetadataRetriever on an asset's descriptor range or on a URL, copies four tags
 * into a new instance, and always releases the retriever before returning.
 */
package com.mivorio.dev842139.app996796;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// The tags of an asset or a remote audio file. Any field may be null.
public class TrackDetails {
    public String title;
    public String artist;
    public String album;
    public String year;

    // Reads the tags of the asset, or of the url when asset is null. Null when the source cannot
    // be read or has none of the four tags.
    static TrackDetails read(String url, AssetFileDescriptor asset) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null) {
                // The offset and length confine reading to this one asset inside the file the
                // descriptor belongs to.
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else {
                // The empty header map means no extra request headers are sent to the server.
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            TrackDetails details = new TrackDetails();
            details.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A readable file with no title, artist, album or year still gives null, just as an
            // unreadable one does.
            if (details.title == null && details.artist == null && details.album == null && details.year == null) {
                return null;
            }
            return details;
        } catch (RuntimeException e) {
            // not reachable, or not a media file
            return null;
        } finally {
            try {
                // release declares IOException, which must be caught here so that it does not
                // replace the result.
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
    }
}
