/*
 * Plain mutable record with public fields; the copy constructor duplicates all four fields, so the
 * copy can change without touching the original, and empty() yields a record in state NONE with an
 * empty file name.
 */
package com.ElraRia;

/**
 * One track's record in the download cache: its state, the name of its file in the cache
 * directory, whether that file is kept as the track's cached copy, and a stored playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean cached;
    public int position;

    CacheItem() {
    }

    CacheItem(CacheItem item) {
        state = item.state;
        fileName = item.fileName;
        cached = item.cached;
        position = item.position;
    }

    static CacheItem empty() {
        return new CacheItem();
    }
}
