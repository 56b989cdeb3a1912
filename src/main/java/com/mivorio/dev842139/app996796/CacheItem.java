/*
 * Holds one audio cache entry as a mutable record; a new item is not kept, has no file name and is
 * in state NONE.
 */
package com.mivorio.dev842139.app996796;

// one entry of the audio cache index (AudioCacheMap)
public class CacheItem {
    public enum CacheItemState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    // the file was downloaded and is kept
    public boolean cached;
    // the bare name of the downloaded file inside the cache directory, "" when there is none
    public String fileName = "";
    /**
     * Nothing in this class limits which state may follow which; any code may assign any value.
     */
    public CacheItemState state = CacheItemState.NONE;

    // a fresh item for a URI the index does not hold
    public static CacheItem empty() {
        return new CacheItem();
    }
}
