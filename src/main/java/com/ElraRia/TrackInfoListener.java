/*
 * Implemented by whoever starts a RemoteInfoTask, which calls it on the main thread.
 */
package com.ElraRia;

/**
 * Told the tags that a track info task read, or null when it could not read them.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
