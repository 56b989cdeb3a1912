/*
 * Both checks read the external storage state afresh on each call, so their answers can change
 * while the app runs, and downloads are permitted exactly when storage is mounted.
 */
package com.mivorio.dev842139.app996796;

import android.os.Environment;

// when the audio cache may be used
public final class CachePolicy {
    // the cache lives on external storage (AudioCacheMap.getDirectory), usable only when mounted
    public static boolean isStorageAvailable() {
        // Any other state, read-only or removed included, counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // downloads left QUEUED are queued again whenever they can be stored
    public static boolean isDownloadAllowed() {
        return isStorageAvailable();
    }
}
