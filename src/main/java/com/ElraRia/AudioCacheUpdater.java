/*
 * Handles one request on the worker thread. It finds the map for the named file, in memory or on
 * disk, records the finished download in it, writes it back to the file and broadcasts the
 * outcome.
 */
package com.ElraRia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records a finished download in a cache file other than the current one: KEY is
 * marked cached and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else
 * the file's), and the file is written. It answers with SAVED or ERROR, carrying the request's
 * extras. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no answer is broadcast.
        if (!"com.ElraRia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String file = intent.getStringExtra("com.ElraRia.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ElraRia.extra.KEY");
        Intent event = new Intent("com.ElraRia.AudioCacheUpdater.broadcast.ERROR");
        event.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, KEY and PATH included, are copied to the answer so the receiver can
        // tell which download it concerns.
        event.putExtras(intent.getExtras());
        try {
            AudioCacheMap cache = AudioCacheService.getCache(file);
            // A registered map is changed in place, so its users see the new entry too. Otherwise
            // a fresh map is read from the file, or started empty when there is no file yet.
            if (cache == null) {
                try {
                    InputStream in = openFileInput(file);
                    try {
                        cache = AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // setPath creates the entry if needed. A map read here has no status listener, so
            // setStatus only records the state.
            cache.setPath(key, intent.getStringExtra("com.ElraRia.extra.PATH"));
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            OutputStream out = openFileOutput(file, Context.MODE_PRIVATE);
            try {
                cache.write(out);
            } finally {
                out.close();
            }
            event.setAction("com.ElraRia.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // Answered with ERROR.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
