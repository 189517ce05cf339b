/*
 * Runs on the IntentService worker thread, one request at a time. It opens the named private file
 * and parses it with AudioCacheMap.read at the default cache size. It then registers the result
 * with AudioCacheService and sends one local broadcast whose action tells the outcome.
 */
package com.ElraRia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files into a new AudioCacheMap, registers
 * it under that name, and answers with LOADED, FILE_NOT_FOUND or ERROR. FILENAME and
 * MERGE_AND_DELETE are sent back with the answer.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.ElraRia.extra.FILENAME");
        // The answer is built before the try, so every outcome carries the same FILENAME and
        // MERGE_AND_DELETE extras, with MERGE_AND_DELETE defaulting to false.
        Intent event = new Intent();
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra("com.ElraRia.extra.FILENAME", file);
        event.putExtra("com.ElraRia.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.ElraRia.extra.MERGE_AND_DELETE", false));
        try {
            InputStream in = openFileInput(file);
            try {
                // Registration happens before LOADED is set and sent, so a receiver of LOADED
                // already finds the map under the file name.
                AudioCacheService.registerCache(file, AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize()));
            } finally {
                in.close();
            }
            event.setAction("com.ElraRia.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            event.setAction("com.ElraRia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException | JSONException | IllegalArgumentException e) {
            event.setAction("com.ElraRia.AudioCacheLoader.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
