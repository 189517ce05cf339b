/*
 * Handles one set-as-sound request per intent on the IntentService worker thread. onHandleIntent
 * reads the item, its asset folder and the sound type, then picks a shared folder for that type.
 * It opens the track through openTrack, inserts a media store row and copies the bytes into it.
 * Last, it makes that row the default sound for the type. Any IOException or RuntimeException
 * along the way ends in the error toast and the ERROR broadcast; every toast goes through a
 * main-looper Handler made in onCreate.
 */
package com.ElraRia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A background service that copies a track to shared storage, registers it with the media store
 * and sets it as the ringtone, notification or alarm sound (RingtoneManager types 1, 2 and 4).
 * The outcome is broadcast locally as RINGTONE_SET or ERROR and shown as a toast.
 */
public class SetRingtoneService extends IntentService {
    private android.support.v4.content.LocalBroadcastManager localBroadcast;
    private Handler handler;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // Toasts are posted to the main looper, so they are shown on the main thread whatever
        // thread handles the intent.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER");
        // A missing extra gives type 0, which matches no case below. The IllegalArgumentException
        // is caught and reported as failing to set the ringtone, because nameId is still
        // R.string.ringtone.
        final int type = intent.getIntExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", 0);
        int nameId = R.string.ringtone;
        try {
            // Each sound goes to its own shared folder, where the system sound pickers list it.
            String directory;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    nameId = R.string.notification_sound;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    nameId = R.string.alarm_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
            // The source is opened first, so a missing track adds nothing to the media store.
            final InputStream in = openTrack(item, folder);
            final Uri uri;
            try {
                final ContentValues values = new ContentValues();
                // The file name is the last segment of the track's uri; for example, audio/b.mp3
                // gives b.mp3.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.uri).getLastPathSegment());
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // Only the flag of the chosen type is true, so the sound is listed as that kind
                // alone.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
                // A null row uri is turned into an IOException so that it takes the same error
                // path as a failed copy.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Not added to the media store: " + item.uri);
                }
                final OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    // Copies in 8 KiB chunks until read returns -1. Each write passes count, since
                    // the last read may fill only part of the buffer.
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The nested finally blocks close the output before the input, and close the
                    // input even when the insert or the copy throws.
                    out.close();
                }
            } finally {
                in.close();
            }
            // Runs only after both streams are closed, so the new default names a fully written
            // file; a RuntimeException thrown here is caught below like the others.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            // Success is reported only after every step has passed: the toast first, then the
            // broadcast.
            showToast(getString(R.string.sound_set, getString(nameId), item.title));
            broadcast("com.ElraRia.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            showToast(getString(R.string.unable_to_set_sound, getString(nameId)));
            broadcast("com.ElraRia.SetRingtoneService.ERROR");
        }
    }

    /**
     * An asset is read from the playlist folder when one is set (folder "audio" and uri "a.mp3"
     * read "audio/a.mp3"); any other track is read from its URL.
     */
    private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            // A null folder and an empty folder both leave the asset path as the bare uri.
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        // A malformed uri throws MalformedURLException, which is an IOException, so it also ends
        // in the error toast.
        return new URL(item.uri).openStream();
    }

    private void broadcast(final String action) {
        final Intent intent = new Intent();
        intent.setAction(action);
        // Every category of a broadcast must be in a receiver's filter, so a filter must list
        // CATEGORY_DEFAULT as well as the action to hear these.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.localBroadcast.sendBroadcast(intent);
    }

    private void showToast(final String message) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
