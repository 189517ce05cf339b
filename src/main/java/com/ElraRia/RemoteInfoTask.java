/*
 * Fetches a remote file's tag in the background and hands it to its listener on the main thread.
 * doInBackground opens an HTTP connection to the first URL. It returns null for any status other
 * than 200 or on an IOException. Otherwise it reads only the tag through TrackInfo.read, after
 * which the stream is closed and the connection dropped.
 */
package com.ElraRia;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote audio file from the start of its download, and tells its listener.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return TrackInfo.read(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the main thread. The listener gets null for every failure, including a file that
        // starts with no tag of a known version.
        listener.onTrackInfo(trackInfo);
    }
}
