/*
 * Runs one status request per task. doInBackground derives the status URL from the stream URL,
 * reads the whole reply and parses it into a DownloadResult, or records a failure code;
 * onPostExecute then reports to the listener. The url and error fields carry state from the
 * background step to onPostExecute, and each run overwrites them.
 */
package com.ElraRia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Asks a live stream's Shoutcast server for the stream's status: the page 7.html at the root of
 * the stream's host and port, whose body is "CurrentListeners,StreamStatus,PeakListeners,
 * MaxListeners,UniqueListeners,Bitrate,SongTitle". A failure is told to onError() with the
 * stream's URL and its code, then onDownloaded() gets null.
 */
public class Downloader extends TrackInfoTask<String, DownloadResult> {

    /** The server could not be reached. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered, but with no status page. */
    static final int ERROR_NO_STATUS = -2;
    /** The stream's URL is not one to ask. */
    static final int ERROR_URL = -3;

    public interface DownloadListener {

        void onDownloaded(DownloadResult result);

        void onError(String url, int code);
    }

    private final DownloadListener listener;
    private String url;
    /**
     * Stays 0 on success and is set on every path that returns null, so onError is always given
     * one of the three codes.
     */
    private int error;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Keeps the stream's protocol, host and port but replaces its path with /7.html; a URL
            // with no explicit port passes -1, which means the protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // A Shoutcast server sends its status page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Fifteen seconds to connect and again for each read; a timeout is an IOException, so
            // a silent server ends as ERROR_CONNECTION rather than hanging.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_NO_STATUS;
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                // Reads until end of stream (-1); the whole page is gathered before parse() so
                // both body markers can be found.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    page.write(buffer, 0, n);
                }
            }
            DownloadResult result = parse(page.toString(StandardCharsets.UTF_8.name()));
            if (result == null) {
                error = ERROR_NO_STATUS;
            }
            return result;
        } catch (MalformedURLException e) {
            error = ERROR_URL;
            return null;
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The seven comma-separated values in the page's body; the song title, last, may hold commas.
     */
    private static DownloadResult parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // Both markers are needed, with </body> after <body>; indexes found in the lower-case copy
        // are applied to the original, so the title keeps its case.
        if (start < 0 || end < start) {
            return null;
        }
        // Skips the six characters of <body>; the limit of 7 keeps any further commas inside the
        // last value, so "5,1,9,100,7,128,A, B" gives the title "A, B".
        String[] values = page.substring(start + 6, end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new DownloadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            // Any non-numeric count rejects the whole page, which then counts as ERROR_NO_STATUS.
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            listener.onError(url, error);
        }
        listener.onDownloaded(result);
    }
}
