/*
 * Reads the tags of the first asset descriptor given to the task into a TrackInfo, in the
 * background step. It then passes the result to the listener, or null when reading threw an
 * IOException.
 */
package com.ElraRia;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset file, opened by the screen with AssetManager.openFd(), and tells
 * its listener.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only files[0] is read. try-with-resources closes the stream on both success and failure.
        try (InputStream in = files[0].createInputStream()) {
            return TrackInfo.read(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // The listener must accept null, which means the read failed.
        listener.onTrackInfo(trackInfo);
    }
}
