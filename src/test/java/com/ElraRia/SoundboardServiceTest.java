/*
 * Starts SoundboardService with its URL action in setUp, then drives it only with its own action
 * intents. After each one it checks the player state, the foreground notification and the
 * position. The shadow media player is told that every source lasts 1000 ms and prepares at once.
 */
package com.ElraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * SoundboardService driven through its own com.ElraRia.soundboard.action.* intents, a sound
 * chosen with the URL action.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;

    @Before
    public void setUp() {
        // Without media info for a source, ShadowMediaPlayer cannot play it; the 1000 ms duration
        // leaves room for the 600 ms seek later.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildService(SoundboardService.class);
        service = controller.create().get();
        Intent url = new Intent("com.ElraRia.soundboard.action.URL", Uri.parse("silence_1.mp3"),
            context, SoundboardService.class);
        url.putExtra("com.ElraRia.extra.TITLE", "Silence One");
        send(url);
    }

    private void send(Intent intent) {
        // Every command reuses flags 0 and start id 1; idling the main looper then runs what the
        // service posted.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(new Intent(action, null, context, SoundboardService.class));
    }

    @Test
    public void playsPausesAndStopsThroughItsOwnIntents() {
        send("com.ElraRia.soundboard.action.PLAY");
        assertTrue(service.isPlaying());
        assertTrue(shadowOf(service.mediaPlayer).isReallyPlaying());
        // The service runs in the foreground with notification id 2, and its text adds "(playing)"
        // to the title sent with the URL action.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Silence One (playing)",
            shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString());

        send("com.ElraRia.soundboard.action.PAUSE");
        assertTrue(service.isPaused());
        send("com.ElraRia.soundboard.action.PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send("com.ElraRia.soundboard.action.PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());

        send("com.ElraRia.soundboard.action.STOP");
        assertTrue(service.isStopped());
        // STOP ends with the service calling stopSelf itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void playingAgainRestartsTheSound() {
        send("com.ElraRia.soundboard.action.PLAY");
        service.seekTo(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, service.getPosition());

        // PLAY on a playing sound restarts it from 0 rather than resuming at 600.
        send("com.ElraRia.soundboard.action.PLAY");
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());
    }
}
