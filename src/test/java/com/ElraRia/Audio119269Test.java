/*
 * Drives Audio119269 the way a user would under Robolectric, and checks what AudioService,
 * AudioCacheService and the screen then show. setUp creates both services and registers their
 * binders, so the screen's bindService calls reach these instances. Each test calls open, which
 * goes through MainActivity's list. Robolectric does not run started services, so
 * runStartedServices delivers AudioService intents by hand and returns another service's intent
 * for the test to run itself. Most steps idle the main looper so posted callbacks and view updates
 * are done before the asserts. A test that needs its own tracks must call playlistOf before open.
 */
package com.ElraRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio119269 opened from the launcher, with AudioService and AudioCacheService bound to it as
 * Android binds them and the intents it starts run on their services.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio119269Test {
    /**
     * Robolectric's shadow of this application records the services and activities the screen
     * starts, and it hands out the registered binders.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the instance the screen binds to and that runStartedServices delivers intents to, so
     * asserts on it see what the screen asked for.
     */
    private AudioService service;
    private ServiceController<AudioCacheService> cache;
    /**
     * Set by open and taken down in tearDown, so every test must call open at least once.
     */
    private ActivityController<Audio119269> controller;

    @Before
    public void setUp() {
        // Every track the player is given is one second long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent bind = new Intent("com.ElraRia.audio.action.START", null, app, AudioService.class);
        // Only create runs here; onStartCommand is called later, from runStartedServices.
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        // This binder is registered by component name alone, so any bind intent that names
        // AudioService gets it.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service.onBind(bind));
        Intent cacheBind = new Intent("com.ElraRia.AudioCache.action.START", null, app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, cacheBind).create();
        // This binder is handed only to a bindService call whose intent matches cacheBind, so its
        // action and component must be the ones the screen binds with.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
            new ComponentName(app, AudioCacheService.class), cache.get().onBind(cacheBind));
    }

    /**
     * The screen's window is taken down at the end, as Android does when the user leaves, so that
     * nothing of it runs on into the next test's main looper.
     */
    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // The cache service is built fresh in each setUp, so it is destroyed here along with the
        // screen.
        cache.destroy();
        // The cache registry is static: the next test starts as a new process would.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Opens the screen the way the launcher does: its title tapped in the launcher's list. */
    private Audio119269 open() {
        // setup runs the launcher through create, start and resume, so its list and adapter exist
        // before the click.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        ListAdapter titles = list.getAdapter();
        for (int i = 0; i < titles.getCount(); i++) {
            // Matching on the displayed title finds the screen's entry wherever it sits in the
            // list.
            if (app.getString(R.string.Audio119269_activity_title).equals(titles.getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Building the screen from the intent the launcher started gives it the same extras a real
        // launch would.
        controller = Robolectric.buildActivity(Audio119269.class, shadowOf(launcher).getNextStartedActivity()).setup();
        // The screen starts services while it is set up, and these are run before the test looks
        // at anything.
        runStartedServices();
        return controller.get();
    }

    /** Runs the intents started on AudioService; returns the first one started on another service. */
    private Intent runStartedServices() {
        Intent intent;
        Intent other = null;
        // Start IDs count up from 1 again on each call.
        int id = 1;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only explicit intents are expected, since getComponent must not be null here.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, id++);
            } else if (other == null) {
                other = intent;
            }
        }
        // Runs what the service and the screen posted in response, such as view updates, before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return other;
    }

    private View row(Audio119269 activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out; the tests
        // use only positions 0 and 1.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks an entry of the context menu that opens. */
    private void chooseFromContextMenu(Audio119269 activity, int position, int titleRes) {
        row(activity, position).performLongClick();
        // The cast holds only while the long press shows its context menu as an AlertDialog list
        // of MenuItems.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (app.getString(titleRes).equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(items).performItemClick(i);
                // Lets the work posted by the chosen entry run before the method returns.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + app.getString(titleRes) + " in the context menu");
    }

    /** The service already plays this screen's playlist, made of these tracks. */
    private void playlistOf(String[] files, String[] titles, String[] types) {
        // Must run before open, because the tests that call it expect these titles in the screen's
        // rows. Every description is left null.
        service.setPlaylist(new Playlist.PlaylistExpander("Audio119269/playlist_0", "")
            .expand(files, titles, new String[files.length], types).build());
    }

    /** Waits for the track info look-up the screen started, and for its answer on the main thread. */
    private static void awaitTrackInfo(Audio119269 activity) throws Exception {
        // A null pendingTask means no look-up is running, and only the idle below is needed.
        TrackInfoTask task = activity.pendingTask;
        if (task != null) {
            // Blocks for up to 20 seconds for the background result; a timeout throws and fails
            // the test. onPostExecute is posted to the main looper, hence the idle.
            task.get(20, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The user closes the track info dialog. Android prepares a managed dialog each time it is
     * shown; Robolectric's showDialog prepares it only when it creates it, so the host drops it.
     */
    private static void closeTrackInfo(Audio119269 activity) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.removeDialog(2);
    }

    /** Lets the app write the system settings, as the user does in the system's screen. */
    private void allowWritingSettings(boolean allowed) {
        // MODE_IGNORED stands for the user leaving the switch off, and MODE_ALLOWED for turning it
        // on.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** A device with its storage mounted, where the user granted the app the storage permission. */
    private void allowSettingSounds() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void listsItsTracksAndPlaysTheOneTappedWithControlsFollowing() {
        Audio119269 activity = open();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Silence One", text(row(activity, 0), R.id.row_title));
        assertEquals("Silence Two", text(row(activity, 1), R.id.row_title));

        row(activity, 1).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Silence Two", service.getCurrentItem().title);
        assertEquals("Silence Two", text(activity.getWindow().getDecorView(), R.id.track_title));
        // The 1000 ms duration gives 1000/1000 = 1 second, which TimeFormatter shows as 0:01.
        assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // While a track plays, only pause is shown; after pausing, only play is.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void theMusicControlsActOnTheServiceAndShowItsState() {
        // Set before open so that every track is 180000 ms long; 180000/1000 = 180 s shows as
        // 3:00, and the seek bar's maximum is the same number of milliseconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Audio119269 activity = open();
        View screen = activity.getWindow().getDecorView();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        row(activity, 0).performClick();
        runStartedServices();
        assertEquals(180000, seekBar.getMax());
        assertEquals("3:00", text(screen, R.id.time_total));

        // The current time follows the track as it plays.
        shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS);
        // 2500 ms of playback is 2 whole seconds, so the time shows 0:02.
        assertEquals("0:02", text(screen, R.id.time_current));

        // The user drags the seek bar's thumb.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // 65000 ms on the seek bar is 65 seconds, shown as 1:05.
        assertEquals(65, service.getPosition() / 1000);
        assertEquals("1:05", text(screen, R.id.time_current));

        // Play after pause resumes where the track was.
        activity.findViewById(R.id.pause).performClick();
        runStartedServices();
        activity.findViewById(R.id.play).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // After pause and play, playback resumes from the sought point, so the position is still
        // in its 65th second.
        assertEquals(65, service.getPosition() / 1000);

        activity.findViewById(R.id.next).performClick();
        runStartedServices();
        assertEquals("Silence Two", service.getCurrentItem().title);
        assertEquals("Silence Two", text(screen, R.id.track_title));
        // Prev after next brings back the first row's track.
        activity.findViewById(R.id.prev).performClick();
        runStartedServices();
        assertEquals("Silence One", service.getCurrentItem().title);
        assertEquals("Silence One", text(screen, R.id.track_title));

        shadowOf(activity).clickMenuItem(R.id.stop);
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Stop resets the current time to 0:00 and the seek bar to 0, while the total time stays.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, seekBar.getProgress());
    }

    /** The first commit's "go to current track" answers with this toast, whether or not a track plays. */
    @Test
    public void goToCurrentTrackWithNothingPlayingSaysSo() {
        Audio119269 activity = open();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenKeepsPlayingAndTheNextScreenShowsIt() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Audio119269 activity = open();
        row(activity, 1).performClick();
        runStartedServices();
        // The back press and the explicit pause, stop and destroy take the first screen down
        // before the clock moves 3 seconds.
        activity.onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // open replaces controller, so tearDown takes down only this second screen. It shows the 3
        // seconds played while no screen was open as 0:03.
        activity = open();
        View screen = activity.getWindow().getDecorView();
        assertEquals("Silence Two", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:03", text(screen, R.id.time_current));
        assertEquals("3:00", text(screen, R.id.time_total));
    }

    @Test
    public void shuffleAndRepeatFromTheOptionsMenuSetTheServiceAndTheIndicators() {
        Audio119269 activity = open();
        row(activity, 0).performClick();
        runStartedServices();
        ImageView play = activity.findViewById(R.id.play);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // An indicator that is off has a colour filter different from the play button's; turning
        // it on gives it the same filter, as the asserts below check.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The repeat indicator switches drawable: one for a single track and another for all
        // tracks.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheAssetFile() throws Exception {
        Audio119269 activity = open();
        chooseFromContextMenu(activity, 0, R.string.audio_context_menu_track_info);
        awaitTrackInfo(activity);

        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The title comes from the playlist, and the artist from the tag in the first row's asset
        // file.
        assertEquals("Silence One", text(info, R.id.title_text));
        assertEquals("Placeholder Artist", text(info, R.id.artist_text));
        assertEquals("First placeholder track", text(info, R.id.description_text));
    }

    /** Serves each body under its path on 127.0.0.1; any other path is not found. */
    private static HttpServer serve(String[] paths, byte[]... bodies) throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "not found".getBytes();
            int status = 404;
            // A later entry for the same path overwrites an earlier one; a path that matches no
            // entry keeps the 404 and the not found body.
            for (int i = 0; i < paths.length; i++) {
                if (paths[i].equals(exchange.getRequestURI().getPath())) {
                    body = bodies[i];
                    status = 200;
                }
            }
            // The body length is sent as the content length, so the response is not chunked.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void trackInfoOfARemoteTrackAndOfALiveStreamShowsWhatTheirServerGave() throws Exception {
        byte[] tagged;
        try (InputStream in = app.getAssets().open("silence_2.mp3")) {
            // The bytes of the silence_2.mp3 asset are served as the remote file, so
            // RemoteInfoTask reads a real tag through HTTP.
            tagged = in.readAllBytes();
        }
        HttpServer server = serve(new String[] {"/track.mp3", "/7.html"}, tagged,
            "<html><body>12,1,40,500,9,128,Artist - Song</body></html>".getBytes());
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            playlistOf(new String[] {base + "/track.mp3", base + "/live"}, new String[] {"Remote", "Live"},
                new String[] {"REMOTE_FILE", "LIVE_STREAM"});
            Audio119269 activity = open();

            chooseFromContextMenu(activity, 0, R.string.audio_context_menu_track_info);
            awaitTrackInfo(activity);
            View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            assertEquals("Remote", text(info, R.id.title_text));
            assertEquals("Placeholder Artist", text(info, R.id.artist_text));
            assertEquals("Placeholder Album", text(info, R.id.album_text));
            assertEquals("2021", text(info, R.id.year_text));

            closeTrackInfo(activity);
            chooseFromContextMenu(activity, 1, R.string.audio_context_menu_track_info);
            awaitTrackInfo(activity);
            info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            String nl = System.getProperty("line.separator");
            // The live entry's title text is the playlist title and the song title, with an empty
            // line between them.
            assertEquals("Live" + nl + nl + "Artist - Song", text(info, R.id.title_text));
            assertEquals("Status: online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Maximum listeners: 500" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            // A live stream shows server status instead of tags, so the artist row is hidden.
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void trackInfoThatCanNotBeHadShowsTheTitleAlone() throws Exception {
        // The remote track's server has no such file; the live stream's server is down.
        HttpServer server = serve(new String[0]);
        HttpServer down = serve(new String[0]);
        String live = "http://127.0.0.1:" + down.getAddress().getPort() + "/live";
        // Stopping the server after taking its port leaves an address where nothing listens, so
        // the live look-up's connection is refused.
        down.stop(0);
        try {
            String remote = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3";
            playlistOf(new String[] {remote, live}, new String[] {"Remote", "Live"},
                new String[] {"REMOTE_FILE", "LIVE_STREAM"});
            Audio119269 activity = open();
            // Both rows go through the same steps: each failed look-up still opens the dialog,
            // with only the title shown.
            for (int position = 0; position < 2; position++) {
                chooseFromContextMenu(activity, position, R.string.audio_context_menu_track_info);
                awaitTrackInfo(activity);
                View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
                assertEquals(position == 0 ? "Remote" : "Live", text(info, R.id.title_text));
                for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                        R.id.description_text}) {
                    // Every row other than the title is hidden when the look-up gave nothing.
                    assertEquals(View.GONE, info.findViewById(id).getVisibility());
                }
                closeTrackInfo(activity);
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void eachSetAsItemSetsThatSound() {
        allowSettingSounds();
        Audio119269 activity = open();
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
            R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] names = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};
        for (int i = 0; i < items.length; i++) {
            chooseFromContextMenu(activity, 0, items[i]);
            // runStartedServices returns the SetRingtoneService intent the screen started.
            // handleIntent runs onHandleIntent on the test thread, and the idle then shows the
            // toast that showToast posted to the main looper. If no intent was started,
            // onHandleIntent gets null and returns at once, and the assert below fails.
            Robolectric.buildIntentService(SetRingtoneService.class, runStartedServices()).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();

            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
            // The three entries are checked in one screen, one after another, each on the first
            // row's track and each with its own sound type and toast name.
            assertEquals("Silence One is set as the " + activity.getString(names[i]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aRefusedPermissionSetsNothing() {
        // Writing the settings refused in the app's own dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWritingSettings(false);
        Audio119269 activity = open();
        chooseFromContextMenu(activity, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The storage permission refused in the system's dialog.
        allowWritingSettings(true);
        chooseFromContextMenu(activity, 0, R.string.audio_context_menu_alarm_sound);
        // With writing allowed, choosing an entry makes the screen ask for the storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Passing back the screen's own request code makes the screen treat this as the answer to
        // its request, here a denial.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});

        // Neither refusal may start SetRingtoneService or change any default sound.
        assertNull(runStartedServices());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        // The service already plays this screen's playlist, in which the first track is a live stream.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio119269/playlist_0", "");
        // The first row of the screen's playlist is a live stream, with an empty description.
        service.setPlaylist(expander.expand(new String[] {"http://127.0.0.1/live"}, new String[] {"Live"},
            new String[] {""}, new String[] {"LIVE_STREAM"}).build());
        allowSettingSounds();
        Audio119269 activity = open();
        chooseFromContextMenu(activity, 0, R.string.audio_context_menu_notification_sound);

        // A live stream is turned down at once with a toast that names the chosen sound, and no
        // service is started.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
            ShadowToast.getTextOfLatestToast());
        assertNull(runStartedServices());
    }

    @Test
    public void shareSendsTheTrack() {
        Audio119269 activity = open();
        chooseFromContextMenu(activity, 0, R.string.audio_context_menu_share);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text is plain text that names the first row's title.
        assertEquals("Listening to Silence One", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotatingKeepsThePlayingTrackTheModesAndTheTrackInfo() throws Exception {
        Audio119269 activity = open();
        row(activity, 1).performClick();
        runStartedServices();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        chooseFromContextMenu(activity, 1, R.string.audio_context_menu_track_info);
        awaitTrackInfo(activity);

        activity = controller.recreate().get();
        runStartedServices();
        assertEquals("Silence Two", text(row(activity, 1), R.id.row_title));
        assertEquals("Silence Two", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Android shows a managed dialog again after recreation; under Robolectric the host does.
        activity.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Silence Two", text(info.findViewById(R.id.scrollview), R.id.title_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Placeholder Artist", text(info.findViewById(R.id.scrollview), R.id.artist_text));
    }

    /**
     * The screen offers no download entry in its context menu: the selection its download group
     * (12) would make is handed to it as Android hands a picked item.
     */
    @Test
    public void aRemoteTrackDownloadedThroughTheBoundCachePlaysFromItsFile() throws Exception {
        // The bytes need not be real audio: the media info provider from setUp treats any data
        // source as a one-second track.
        byte[] track = "ID3 placeholder audio bytes".getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, track.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(track);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
            playlistOf(new String[] {url}, new String[] {"Remote"}, new String[] {"REMOTE_FILE"});
            Audio119269 activity = open();
            RoboMenuItem download = new RoboMenuItem(0);
            download.setGroupId(12);
            // Item ID 0 in group 12 goes through the same onContextItemSelected path a picked
            // entry would.
            activity.onContextItemSelected(download);

            // The bound cache queued it itself: the downloader is what was started.
            Intent fetch = runStartedServices();
            // The first service started that is not AudioService must be FileDownloader;
            // handleIntent then runs its download on the test thread.
            assertEquals(FileDownloader.class.getName(), fetch.getComponent().getClassName());
            Robolectric.buildIntentService(FileDownloader.class, fetch).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            String path = cache.get().getItemPath(url);
            assertTrue(cache.get().isItemCached(url));
            // The cached file holds exactly the bytes the server sent, and the cache now reports
            // the track as cached.
            assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));

            row(activity, 0).performClick();
            runStartedServices();
            assertFalse(service.isStreaming());
            // Tapping the row now plays from the local file, not from the URL.
            assertEquals(DataSource.toDataSource(path), shadowOf(service.mediaPlayer).getDataSource());
        } finally {
            server.stop(0);
        }
    }

    /** The sync pass the screen runs on connecting to the cache. */
    @Test
    public void theSyncPassClearsTheFlagOfACachedTrackWhoseFileIsGone() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network is set before open, so the test runs with the device online.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String[] urls = {"http://127.0.0.1/kept.mp3", "http://127.0.0.1/gone.mp3"};
        playlistOf(urls, new String[] {"Kept", "Gone"}, new String[] {"REMOTE_FILE", "REMOTE_FILE"});
        Audio119269 activity = open();
        for (String url : urls) {
            // Each file is named by the last segment of its URL, for example kept.mp3, inside the
            // cache's directory.
            File file = new File(cache.get().getCacheDirectory(), url.substring(url.lastIndexOf('/') + 1));
            new FileOutputStream(file).close();
            // The path is recorded in the static registry under the same name tearDown resets.
            AudioCacheService.getCache("audio_cache.dat").setPath(url, file.getPath());
            cache.get().setItemCached(url, true);
        }
        // Only gone.mp3 is deleted, so the pass must clear one flag and keep the other.
        new File(cache.get().getItemPath(urls[1])).delete();

        // The screen runs its sync pass each time it connects to the cache, here on coming back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The screen is restarted, not recreated, so it connects to the cache again the way it
        // does when the user comes back.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cache.get().isItemCached(urls[0]));
        assertFalse(cache.get().isItemCached(urls[1]));
    }
}
