/*
 * Sorts playlist entries into four kinds; only STREAM counts as live, so isLiveStream is false for
 * the other three.
 */
package com.mivorio.dev842139.app996796;

// the kind of a playlist entry, one token of a *_track_types array
public enum TrackType {
    // a file in the APK assets, under the playlist's folder
    ASSET,
    // an audio file on a web server
    FILE,
    // a live Shoutcast/Icecast stream
    STREAM,
    // a remote M3U playlist, expanded into its entries by the playlist manager
    PLAYLIST;

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
