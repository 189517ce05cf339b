/*
 * Runs SetRingtoneService's intent handling synchronously under Robolectric and checks three
 * outcomes: an asset track, a track downloaded from a local HTTP server, and a track that cannot
 * be found. Each run's result is read back from the default sound setting and its media store row.
 * It is also read from the local broadcasts the service sends and from the latest toast.
 */
package com.ElraRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String ASSET = "silence_1.mp3";
    private Application app;
    /**
     * Holds the actions of the received broadcasts, in order. The list grows across calls within
     * one test, so the nth set answers at index n.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.ElraRia.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ElraRia.SetRingtoneService.ERROR");
        // Every category an intent carries must be in the filter, so this lets a broadcast with
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service the way the screens' setItemAsSound does, and runs the started intent. */
    private void setAsSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ElraRia.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.ElraRia.SetRingtoneService.RINGTONE_TYPE", type);
        // Under Robolectric, startService only records the intent. The controller below takes it
        // back, and handleIntent runs the work on the test thread, so the call returns once the
        // sound is set or has failed.
        app.startService(intent);
        Robolectric.buildIntentService(SetRingtoneService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        // Work posted to the main looper, such as local broadcast delivery, runs only when the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The sound of this type is a media store row in that shared folder holding these bytes. */
    private void assertSoundSet(int type, String folder, byte[] track) throws Exception {
        // The setting must point at a row whose bytes equal the track, and whose alarm flag is 1
        // only for TYPE_ALARM.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(track, in.readAllBytes());
        }
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
            row.moveToFirst();
            assertEquals(folder, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(type == RingtoneManager.TYPE_ALARM ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
        }
    }

    @Test
    public void eachTypeSetsTheAssetTrackAndAnswersRingtoneSet() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] names = {"ringtone", "notification sound", "alarm sound"};
        byte[] asset;
        try (InputStream in = app.getAssets().open(ASSET)) {
            asset = in.readAllBytes();
        }
        // A null folder makes the service read the asset from the asset root. The three types
        // differ in folder, alarm flag and the toast's wording.
        for (int i = 0; i < types.length; i++) {
            setAsSound(new AudioItem(ASSET, "Silence One", "", AudioItem.TrackType.ASSET), null, types[i]);

            assertSoundSet(types[i], dirs[i], asset);
            assertEquals("com.ElraRia.SetRingtoneService.RINGTONE_SET", answers.get(i));
            assertEquals("Silence One is set as the " + names[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aRemoteTrackIsDownloadedAndSet() throws Exception {
        byte[] track = {1, 2, 3, 4, 5};
        // Port 0 lets the server pick a free port, which is read back below to build the track's
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote.mp3", exchange -> {
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.mp3";
            setAsSound(new AudioItem(uri, "Remote", "", AudioItem.TrackType.REMOTE_FILE), null,
                    RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // Stopping here is possible because handleIntent has already finished the download.
            server.stop(0);
        }
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, track);
        assertEquals("com.ElraRia.SetRingtoneService.RINGTONE_SET", answers.get(0));
    }

    /** The asset is looked up in the playlist folder, where there is none. */
    @Test
    public void aMissingTrackSetsNothingAndAnswersError() {
        // The folder "audio" makes the service look for the asset there. Nothing is set, so the
        // setting stays null, and an ERROR broadcast and a failure toast follow.
        setAsSound(new AudioItem(ASSET, "Silence One", "", AudioItem.TrackType.ASSET), "audio",
                RingtoneManager.TYPE_RINGTONE);

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("com.ElraRia.SetRingtoneService.ERROR", answers.get(0));
        assertEquals("Unable to set the ringtone", ShadowToast.getTextOfLatestToast());
    }
}
