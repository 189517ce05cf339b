/*
 * Nests the StatusListener callback, which takes a track's key and its new CacheItem.CacheState.
 */
package com.ElraRia;

/**
 * Implemented by AudioCacheService. A StatusListener hears every status change of a track in the
 * cache.
 */
public interface PlaylistLoader {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
