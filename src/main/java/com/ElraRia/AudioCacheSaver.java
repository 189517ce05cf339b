/*
 * Persists one registered cache map on the worker thread and reports the result by local
 * broadcast. The shared startForeground helper is also used by AudioCacheUpdater, so both show the
 * same saving notification while they run.
 */
package com.ElraRia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's private files, and
 * answers with SAVED or ERROR. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground at once. It uses the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static void startForeground(IntentService service) {
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground in onCreate happens once per service instance, before any intent
        // is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.ElraRia.extra.FILENAME");
        // The answer starts as ERROR, so a file name with no registered map, or a failed write,
        // answers ERROR; only a completed write switches it to SAVED.
        Intent event = new Intent("com.ElraRia.AudioCacheSaver.broadcast.ERROR");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.ElraRia.extra.FILENAME", file);
        AudioCacheMap cache = AudioCacheService.getCache(file);
        if (cache != null) {
            try {
                // MODE_PRIVATE replaces the file's old contents.
                OutputStream out = openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    cache.write(out);
                } finally {
                    // The stream is closed even when write throws, before the catch below turns
                    // the failure into ERROR.
                    out.close();
                }
                event.setAction("com.ElraRia.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException | JSONException e) {
                // Answered with ERROR.
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
