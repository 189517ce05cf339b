/*
 * Robolectric tests that drive AudioService the way the Audio screens do. Each test binds the
 * service with the START intent and hands it a playlist expanded from resource arrays. It then
 * sends actions through onStartCommand and checks the shadow player, the service's state and the
 * local broadcasts it emits. The shadow media player treats every source as a one-second track,
 * and each helper idles the main looper so that preparation and completion callbacks run before
 * the asserts. One shared list collects the broadcasts: setUp registers the receiver, tearDown
 * removes it, and helpers query the list.
 */
package com.ElraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService as the Audio screens drive it: bound with START, handed the screen's playlist,
 * sent the actions its getters name, followed through its local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Used as the remote track's file, as the key the cache maps to a local copy, and as the key a
     * preparation exception is registered under, so all three lookups must use this one constant.
     */
    private static final String REMOTE = "http://127.0.0.1/remote.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds every broadcast since setUp, in arrival order; only the error test clears it, so state
     * sequences cover every change a test causes.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Keeps the whole intent so later lookups can read its extras.
            broadcasts.add(intent);
        }
    };
    /**
     * Kept so send() can deliver further start commands to the one service instance created in
     * setUp.
     */
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * The same object the service is given, so tests can read its playbackState and current index
     * and change its shuffle mode directly.
     */
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source the player is given is a one-second track, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Lists the five broadcast actions the helpers read; anything else the service sends is
        // ignored.
        IntentFilter filter = new IntentFilter("com.ElraRia.broadcast.STATE_CHANGED");
        filter.addAction("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.ElraRia.broadcast.POSITION_CHANGED");
        filter.addAction("com.ElraRia.broadcast.TRACK_CHANGED");
        filter.addAction("com.ElraRia.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

        // The id and owner class name make this playlist belong to Audio119269; the first test
        // checks that the notification opens that owner class.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio119269/playlist_0";
        expander.ownerClassName = "com.ElraRia.Audio119269";
        // Four parallel resource arrays give files, titles, descriptions and types; the tests rely
        // on index 0 being "Silence One" and index 1 being "Silence Two".
        playlist = expander.fromResources(context, R.array.Audio119269_track_files,
            R.array.Audio119269_track_titles, R.array.Audio119269_track_descriptions,
            R.array.Audio119269_track_types).build();

        // The START intent given here is the one bind() delivers; create() must run first because
        // setPlaylist needs the instance it returns.
        controller = Robolectric.buildService(AudioService.class,
            new Intent("com.ElraRia.audio.action.START", null, context, AudioService.class));
        service = controller.create().get();
        controller.bind();
        service.setPlaylist(playlist);
        // Start position 0 with autoplay off, so nothing plays until a test sends an explicit play
        // action.
        service.startPosition = 0;
        service.setAutoPlay(false);
    }

    @After
    public void tearDown() {
        // Keeps this test's receiver from collecting broadcasts sent after the test ends.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * A trackIndex below zero leaves out TRACK_INDEX, for actions such as pause, next or stop that
     * act on the current track. Every command reuses start id 1 and is followed by an idle, so
     * posted callbacks and broadcasts have run when it returns.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.ElraRia.extra.TRACK_INDEX", trackIndex);
        }
        intent.putExtra("com.ElraRia.extra.PLAYER_TYPE", 0);
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private static void idle() {
        // Runs only tasks already due; a delayed preparation needs idleFor instead, as in the seek
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // Fires completion as if the track reached its end, then idles so the service's repeat or
        // shuffle reaction has run.
        shadowOf(service.mediaPlayer).invokeCompletionListener();
        idle();
    }

    /**
     * Reads the STATE extra of each STATE_CHANGED broadcast in order; a single play yields
     * "[Preparing, Playing]".
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if ("com.ElraRia.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.ElraRia.extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Keeps the latest match and returns null when none was sent, so a chained getStringExtra
     * throws rather than passing.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsAnAssetTrackInTheForeground() {
        // Index 1 is a local asset, so it does not stream, and its duration of 1000 comes from the
        // media info provider.
        send(service.getPlayAction(), 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(shadowOf(service.mediaPlayer).isReallyPlaying());
        assertEquals("Silence Two", service.getCurrentItem().title);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Silence Two", last("com.ElraRia.broadcast.NOW_PLAYING_TEXT_CHANGED")
            .getStringExtra("com.ElraRia.extra.NOW_PLAYING_TEXT"));
        assertNotNull(last("com.ElraRia.broadcast.TRACK_CHANGED"));
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        // The foreground notification shows the title plus "(playing)", and its content intent
        // opens the owner class flagged fromNotification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.id.audio_foreground_notification, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Silence Two (playing)", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.ElraRia.Audio119269", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertEquals(context.getString(R.string.audio_manager_notification_channel),
            context.getSystemService(NotificationManager.class).getNotificationChannel("audio").getName());
    }

    @Test
    public void pausePlaySeekNextPrevAndStopActOnThePlayer() {
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        send(service.getPlayAction(), 0);
        // Pausing leaves the foreground but posts audio_notification; resuming removes it again.
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertFalse(shadowOf(service.mediaPlayer).isReallyPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_notification));

        send(service.getPlayAction(), 0);
        assertTrue(shadowOf(service.mediaPlayer).isReallyPlaying());
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_notification));

        // 500 lies within the 1000 ms track, so the position and the SEEK_POSITION extra both read
        // 500.
        service.seekTo(500);
        idle();
        assertEquals(500, service.getPosition());
        assertEquals(500, last("com.ElraRia.broadcast.POSITION_CHANGED")
            .getIntExtra("com.ElraRia.extra.SEEK_POSITION", -1));

        // Next goes from index 0 to 1 and prev goes back to 0; playback continues across both.
        send(service.getNextAction(), -1);
        assertEquals("Silence Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(service.getPrevAction(), -1);
        assertEquals("Silence One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // Stop clears the track, reports position -1, stops the service itself and cancels every
        // notification.
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aSeekBeforeTheTrackIsPreparedIsWhereItStarts() {
        // Preparation now takes 100 ms, so the seek to 300 arrives before the track is prepared,
        // and advancing the clock by 100 ms completes it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 100));
        send(service.getPlayAction(), 0);
        service.seekTo(300);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(service.isPlaying());
        assertEquals(300, service.getPosition());
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        // Index 1 is the last of two tracks, so with repeat off its completion stops playback.
        send(service.getPlayAction(), 1);
        finishTrack();
        assertTrue("the last track ends the list", service.isStopped());

        // ALL_TRACKS wraps from index 1 to 0; ONE_TRACK then replays index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // The screen turns shuffle on in the service's playlist: from track 1 the order goes on
        // to track 0, and ends after it.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The service reports the mode set on the shared playlist object.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void headphonesUnpluggedPause() {
        send(service.getPlayAction(), 0);
        // Sent as a global broadcast through the context, not through the local manager; the idle
        // delivers it.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertTrue(service.isPaused());
    }

    @Test
    public void aShortLossOfFocusPausesUntilItComesBackALastingOneForGood() {
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        send(service.getPlayAction(), 0);
        // The listener is taken from the focus request the service made when playback started.
        AudioManager.OnAudioFocusChangeListener listener =
            shadowOf(audioManager).getLastAudioFocusRequest().listener;

        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // A lasting loss also abandons focus, so a later gain leaves playback paused.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void aRemoteTrackPlaysFromTheCacheWhenItHoldsItElseStreams() throws IOException {
        // REMOTE_FILE makes the first play stream straight from the address.
        Playlist remote = new Playlist.PlaylistExpander("remote", "Remote").expand(new String[] {REMOTE},
            new String[] {"Remote"}, new String[] {""}, new String[] {"REMOTE_FILE"}).build();
        service.setPlaylist(remote);
        send(service.getPlayAction(), 0);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(REMOTE), shadowOf(service.mediaPlayer).getDataSource());
        // Stopping first makes the second play start fresh from the cache lookup.
        send(service.getStopAction(), -1);

        // The cache needs a current file, a registered path and the cached flag before the service
        // will play the local copy instead of streaming.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setCurrentFile("audio_cache.dat");
        File file = new File(cache.getCacheDirectory(), "remote.mp3");
        // Creates an empty file; it only has to exist at the registered path.
        new FileOutputStream(file).close();
        AudioCacheService.getCache("audio_cache.dat").setPath(REMOTE, file.getPath());
        cache.setItemCached(REMOTE, true);
        send(service.getPlayAction(), 0);
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(service.mediaPlayer).getDataSource());
        // The cache item's state follows the player: PLAYING, then PAUSED.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(REMOTE).state);
        send(service.getPauseAction(), -1);
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItem(REMOTE).state);
    }

    @Test
    public void aTrackThatCannotPlayStopsWithAnError() {
        send(service.getPlayAction(), 0);
        // The error message is built from the track's title.
        shadowOf(service.mediaPlayer).invokeErrorListener(android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Silence One", last("com.ElraRia.broadcast.ERROR")
            .getStringExtra("com.ElraRia.extra.ERROR_MESSAGE"));

        // Cleared so last() sees only the error from the failed preparation below.
        broadcasts.clear();
        // Setting this data source now throws, so the play fails before the track is prepared.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        service.setPlaylist(new Playlist.PlaylistExpander("remote", "Remote").expand(new String[] {REMOTE},
            new String[] {"Remote"}, new String[] {""}, new String[] {"REMOTE_FILE"}).build());
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Remote", last("com.ElraRia.broadcast.ERROR")
            .getStringExtra("com.ElraRia.extra.ERROR_MESSAGE"));
    }

    /**
     * The download-and-play request of a screen that is gone names its playlist and carries the
     * manager's load request: the service has the manager load it, then plays, unless a screen
     * has taken over in the meantime.
     */
    @Test
    public void aPlayForAPlaylistNotLoadedHasItsManagerLoadItFirst() throws IOException {
        // A new id and a fresh save keep the service from matching a playlist it already knows;
        // with its playlist set to null, only the manager can supply it.
        playlist.id = "AudioServiceTest/pending";
        new Playlist.PlaylistLoader(playlist).save(context, "Audio119269_playlist.json");
        service.setPlaylist(null);
        Intent play = new Intent("com.ElraRia.audio.action.PLAY", null, context, AudioService.class);
        play.putExtra("com.ElraRia.extra.TRACK_INDEX", 1);
        play.putExtra("com.ElraRia.extra.PLAYLIST_ID", playlist.id);
        // The manager prefix and the PendingIntent wrapping its load request let the service have
        // the manager load the saved file.
        play.putExtra("com.ElraRia.extra.PLAYLIST_MANAGER_PREFIX", Audio119269_PlaylistManager.getActionPrefix());
        play.putExtra("com.ElraRia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
            Audio119269_PlaylistManager.createLoadIntent(context, "Audio119269_playlist.json"),
            PendingIntent.FLAG_IMMUTABLE));

        // No idle follows, and the playlist is not loaded yet, so the service stays stopped.
        controller.withIntent(play).startCommand(0, 2);
        assertTrue(service.isStopped());
        loadThroughManager();
        assertTrue(service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals("Silence Two", service.getCurrentItem().title);

        send(service.getStopAction(), -1);
        service.setPlaylist(null);
        playlist.id = "AudioServiceTest/pending2";
        new Playlist.PlaylistLoader(playlist).save(context, "Audio119269_playlist.json");
        play.putExtra("com.ElraRia.extra.PLAYLIST_ID", playlist.id);
        controller.withIntent(play).startCommand(0, 3);
        // Turning autoplay off after the request but before the load stands for a screen taking
        // over.
        service.setAutoPlay(false);
        loadThroughManager();
        assertTrue("a screen took over", service.isStopped());
        // The same request again now finds the loaded playlist and plays at once.
        controller.withIntent(play).startCommand(0, 4);
        idle();
        assertTrue("the loaded playlist is found at once", service.isPlaying());
        assertEquals(playlist.id, service.getPlaylist().id);
    }

    private void loadThroughManager() {
        Intent load;
        do {
            // Skips every other started service until the manager's LOAD request; it assumes one
            // was started and fails on a null intent if the queue runs out.
            load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!"com.ElraRia.Audio119269.PlaylistManager.action.LOAD".equals(load.getAction()));
        // Runs the manager's handler synchronously on the LOAD intent, then idles so the service's
        // reaction runs.
        Robolectric.buildIntentService(Audio119269_PlaylistManager.class, load).create().handleIntent();
        idle();
    }
}
