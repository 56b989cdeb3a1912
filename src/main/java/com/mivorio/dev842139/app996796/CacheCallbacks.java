/*
 * Holds cache callbacks, where the listener receives a key and its new state.
 */
package com.mivorio.dev842139.app996796;

// callbacks for cache operations
public interface CacheCallbacks
{
    public interface CacheUpdateListener {
        public void onCacheUpdate(String key, CacheItem.CacheItemState state);
    }
}
