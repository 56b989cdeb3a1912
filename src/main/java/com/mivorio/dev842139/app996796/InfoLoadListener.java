package com.mivorio.dev842139.app996796;

// Receives the tags AssetInfoTask or MetadataFetchTask read, on the main thread.
public interface InfoLoadListener {
    // details is null when nothing could be read
    void onInfoLoaded(TrackDetails details);
}
