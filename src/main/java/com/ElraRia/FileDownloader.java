/*
 * An IntentService: onHandleIntent takes requests one by one on a worker thread, while
 * onStartCommand runs on the main thread as each intent arrives. Cancellations are therefore
 * recorded in onStartCommand, in a concurrent map keyed by source URI, instead of waiting in the
 * queue behind the downloads they target. onHandleIntent checks that map before starting and again
 * before writing each buffer, and every outcome leaves through broadcast().
 */
package com.ElraRia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH on its worker thread, one request at a time, and reports through
 * local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE). Each broadcast carries the request's extras, so the cache file tag and the
 * autoplay intent come back with it. A CANCEL request is noted as soon as it arrives and stops a
 * running or queued download of its URL that was requested before it.
 */
public class FileDownloader extends IntentService {
    /**
     * Maps a source URI to the time of its latest cancellation; a later CANCEL for the same URI
     * replaces the earlier time.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL without a TIMESTAMP uses its arrival time, so it covers every request of that
        // URI stamped earlier.
        if (intent != null && "com.ElraRia.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra("com.ElraRia.extra.FROM_URI"),
                    intent.getLongExtra("com.ElraRia.extra.TIMESTAMP", System.currentTimeMillis()));
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.ElraRia.extra.FROM_URI"));
        // A request without a TIMESTAMP counts as stamped 0. A request stamped 1000 is stopped by
        // a cancel at 1000 or 1200 but not by one at 900, so a request made after a cancel still
        // runs.
        return cancelTime != null && cancelTime >= request.getLongExtra("com.ElraRia.extra.TIMESTAMP", 0);
    }

    private void broadcast(String action, Intent request, Intent event) {
        event.setAction(action);
        event.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match each event to its request by FROM_URI
        // and TO_PATH.
        event.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }

    private void broadcastError(Intent request, String message) {
        broadcast("com.ElraRia.FileDownloader.broadcast.ERROR", request,
                new Intent().putExtra("com.ElraRia.extra.ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // CANCEL intents were already recorded in onStartCommand, so here they are dropped, and a
        // null intent carries no request.
        if (request == null || "com.ElraRia.FileDownloader.action.CANCEL".equals(request.getAction()))
            return;
        if (isCancelled(request)) {
            broadcast("com.ElraRia.FileDownloader.broadcast.CANCELLED", request, new Intent());
            return;
        }
        broadcast("com.ElraRia.FileDownloader.broadcast.DOWNLOADING", request, new Intent());
        File file = new File(request.getStringExtra("com.ElraRia.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.ElraRia.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.ElraRia.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                broadcastError(request, connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            // A server that answers with a page (a login portal, an error page) instead of audio
            // is refused.
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.ElraRia.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String mime : unacceptable) {
                    // Prefix matching lets an entry such as text/html also refuse types sent with
                    // parameters, like text/html; charset=utf-8.
                    if (type.startsWith(mime)) {
                        broadcastError(request, type);
                        return;
                    }
                }
            }
            // This is -1 when the server sends no length; it is passed on unchanged as
            // TOTAL_BYTES, so a negative total means unknown.
            long total = connection.getContentLength();
            long progress = 0;
            // Starting at 0 makes the first chunk always report, since now minus 0 is far above
            // 500.
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked once per 8 KB buffer, so a cancel takes effect within one read; the
                    // partial file is removed before CANCELLED is sent.
                    if (isCancelled(request)) {
                        out.close();
                        file.delete();
                        broadcast("com.ElraRia.FileDownloader.broadcast.CANCELLED", request, new Intent());
                        return;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // Progress is reported at most twice a second.
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        broadcast("com.ElraRia.FileDownloader.broadcast.PROGRESS", request, new Intent()
                                .putExtra("com.ElraRia.extra.PROGRESS_BYTES", progress)
                                .putExtra("com.ElraRia.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            broadcast("com.ElraRia.FileDownloader.broadcast.DOWNLOADED", request, new Intent());
        } catch (IOException e) {
            // Also reached for a malformed URL or a failed connect, so an existing file at TO_PATH
            // is removed then too.
            file.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
