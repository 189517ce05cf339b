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

import java.io.File;
import java.io.FileOutputStream;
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
        this.handler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER");
        final int type = intent.getIntExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", 0);
        int nameId = R.string.ringtone;
        try {
            // Each sound goes to its own shared folder, as the system sound pickers list them.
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
            final File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            copyTrack(item, folder, file);

            final String path = file.getAbsolutePath();
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A row left from an earlier copy of the same file is replaced.
            final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            final Uri uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                throw new IOException("Not added to the media store: " + path);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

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
    private void copyTrack(final AudioItem item, final String folder, final File file) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            in = getAssets().open(path);
        } else {
            in = new URL(item.uri).openStream();
        }
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void broadcast(final String action) {
        final Intent intent = new Intent();
        intent.setAction(action);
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
