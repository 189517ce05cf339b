/*
 * Runs the same checks over every Audio screen the manifest declares except Audio119269. For each
 * screen, open takes down the previous one and builds fresh AudioService and AudioCacheService
 * instances. It registers their binders so the screen's bindService calls reach them, taps the
 * screen's title in MainActivity's list and builds the activity from the intent that tap started.
 * Starts aimed at AudioService are run on that bound instance through runStartedServices, and any
 * other start is handed back to the test to run itself. The main looper is idled after each step
 * so posted work and dialogs settle before assertions.
 */
package com.ElraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Every Audio screen the manifest declares (but Audio119269, which Audio119269Test covers), each
 * opened from the launcher with AudioService bound to it as Android binds it, and the intents it
 * starts run on their services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    /** Screens whose own code switches the set-as-sound items off. */
    private static final List<String> NO_SOUND_ITEMS = Arrays.asList("Audio119279", "Audio119295",
        "Audio119298", "Audio119304", "Audio119311", "Audio119312", "Audio119313", "Audio119317",
        "Audio119321", "Audio119322", "Audio119436", "Audio119440", "Audio119443", "Audio119449", "Audio119457");
    /**
     * Context-menu titles of the three set-as-sound actions; SOUND_NAMES at the same index gives
     * the word the confirmation toast uses.
     */
    private static final int[] SOUND_ITEMS = {R.string.audio_context_menu_ringtone,
        R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
    private static final int[] SOUND_NAMES = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The screen now open; null when none is, which tearDown uses to skip its work.
     */
    private ActivityController<? extends Activity> controller;
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    /**
     * The cache service the open screen binds to, rebuilt for every screen.
     */
    private ServiceController<AudioCacheService> cache;

    /** One screen's part of a test. */
    private interface Job {
        void run(Activity screen) throws Exception;
    }

    @Before
    public void setUp() {
        // Every track the player is given is one second long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Runs the job on each Audio screen the manifest declares, as the launcher finds them. */
    private void onEachScreen(Job job) throws Exception {
        PackageManager packageManager = app.getPackageManager();
        int opened = 0;
        // The activities come from the package's manifest, so a newly declared Audio screen is
        // covered without changing the test.
        for (ActivityInfo info : packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.startsWith("com.ElraRia.Audio") && !info.name.equals(Audio119269.class.getName())) {
                try {
                    // The label loaded here is the text the launcher shows for the screen, and
                    // open finds the row by it.
                    job.run(open(info.name, info.loadLabel(packageManager).toString()));
                } catch (AssertionError | RuntimeException e) {
                    // Wraps the failure with the class name, so the report names the screen that
                    // broke.
                    throw new AssertionError(info.name, e);
                }
                opened++;
            }
        }
        // Fails if the filter matched nothing, so a test cannot pass by checking no screen.
        assertTrue("Audio screens declared", opened > 0);
    }

    /**
     * Opens a screen the way the launcher does, its title tapped, with a fresh AudioService to bind
     * to. The screen and service opened before are taken down first, so that their broadcasts reach
     * no other.
     */
    private Activity open(String name, String title) throws Exception {
        // Takes down the previous screen and services before new ones are built.
        tearDown();
        Intent bind = new Intent("com.ElraRia.audio.action.START", null, app, AudioService.class);
        serviceController = Robolectric.buildService(AudioService.class, bind).create();
        service = serviceController.get();
        // Any bindService call for AudioService's component receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service.onBind(bind));
        Intent cacheBind = new Intent("com.ElraRia.AudioCache.action.START", null, app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, cacheBind).create();
        // For the cache, the binder is registered for this exact intent, so only a bind with a
        // matching action and component receives it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
            new ComponentName(app, AudioCacheService.class), cache.get().onBind(cacheBind));
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        ListAdapter titles = list.getAdapter();
        // If no row matches the title, nothing is clicked, no activity is started and the lines
        // below fail.
        for (int i = 0; i < titles.getCount(); i++) {
            if (title.equals(titles.getItem(i).toString())) {
                shadowOf(list).performItemClick(i);
                break;
            }
        }
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(name, started.getComponent().getClassName());
        // Built from the intent the tap started, so the screen gets exactly the extras the
        // launcher sends.
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), started).setup();
        // Runs the AudioService starts the screen made while coming up.
        runStartedServices();
        return controller.get();
    }

    /**
     * Takes the screen and its service down, as Android does when the user leaves them; without it
     * their work left on the main looper runs on into other tests.
     */
    @After
    public void tearDown() {
        // Called both from open and by JUnit after each test; the null check makes the second call
        // do nothing.
        if (controller != null) {
            controller.pause().stop().destroy();
            serviceController.destroy();
            cache.destroy();
            // The cache registry is static: the next screen starts as a new process would.
            AudioCacheService.registerCache("audio_cache.dat", null);
            // Runs work left on the main looper by the destroyed screen and services now, before
            // the next screen opens.
            shadowOf(Looper.getMainLooper()).idle();
            controller = null;
        }
    }

    /** Runs the intents started on AudioService; returns the first one started on another service. */
    private Intent runStartedServices() {
        Intent intent;
        Intent other = null;
        // Start ids restart at 1 on every call.
        int id = 1;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // Delivered straight to the bound instance rather than through a controller, so
                // the screen and the commands share one service.
                service.onStartCommand(intent, 0, id++);
            } else if (other == null) {
                // Only the first start aimed at another service is kept; later ones are taken off
                // the queue and dropped.
                other = intent;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return other;
    }

    private static View row(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The holder is null for a row that is not laid out, so only rows on screen can be used.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The titles of the context menu a long press on a row opens. */
    private static List<String> contextMenu(Activity activity, int position) {
        row(activity, position).performLongClick();
        // The long press opens an AlertDialog whose list items are the MenuItems of the context
        // menu.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks an entry of the context menu that opens. */
    private void chooseFromContextMenu(Activity activity, int position, int titleRes) {
        int index = contextMenu(activity, position).indexOf(app.getString(titleRes));
        assertTrue(app.getString(titleRes) + " in the context menu", index >= 0);
        // The entry's index in the list is the position clicked.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachListsItsTracksAndPlaysTheOneTapped() throws Exception {
        onEachScreen(activity -> {
            // Every screen lists the same two tracks.
            assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
            assertEquals("Silence One", text(row(activity, 0), R.id.row_title));

            row(activity, 1).performClick();
            runStartedServices();
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertEquals("Silence Two", service.getCurrentItem().title);
            assertEquals("Silence Two", text(activity.getWindow().getDecorView(), R.id.track_title));
            // The pause button shows while the track plays.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        });
    }

    @Test
    public void eachSetsShuffleAndRepeatFromTheOptionsMenu() throws Exception {
        onEachScreen(activity -> {
            row(activity, 0).performClick();
            runStartedServices();

            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        });
    }

    /**
     * Asks for the track info of a row and waits for its dialog: the look-up runs off the main
     * thread and its answer is posted back to it. Android prepares a managed dialog each time it
     * shows; Robolectric only when it creates it, so the dialog shown before is dropped first.
     */
    private View trackInfo(Activity activity, int position) throws Exception {
        activity.removeDialog(2);
        chooseFromContextMenu(activity, position, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        // Polls up to 200 times, 10 ms apart, for the info view; the latest dialog is fetched
        // again each time because the answer arrives as a dialog posted later.
        for (int i = 0; i < 200 && info.findViewById(R.id.scrollview) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            info = ShadowDialog.getLatestDialog();
        }
        View view = info.findViewById(R.id.scrollview);
        assertNotNull(view);
        return view;
    }

    @Test
    public void eachShowsTheTagsOfTheAssetAsTrackInfo() throws Exception {
        onEachScreen(activity -> {
            View view = trackInfo(activity, 0);
            assertEquals("Silence One", text(view, R.id.title_text));
            assertEquals("Placeholder Artist", text(view, R.id.artist_text));
            // The finished look-up is not kept as one to start again after a restart.
            Bundle saved = new Bundle();
            controller.saveInstanceState(saved);
            assertFalse(saved.containsKey("GettingTrackInfo"));
        });
    }

    @Test
    public void eachSaysSoWhenTrackInfoCanNotBeHad() throws Exception {
        // Opening and closing a socket yields a port nothing listens on, so connections to it are
        // refused.
        ServerSocket down = new ServerSocket(0);
        down.close();
        onEachScreen(activity -> {
            String name = activity.getClass().getSimpleName();
            ShadowToast.reset();
            // The progress dialog shown with no track to look up, as when it is restored without one.
            activity.showDialog(3);
            shadowOf(Looper.getMainLooper()).idle();
            // Audio119322 and Audio119449 give their own message; Audio119432's code only closes it.
            assertEquals(name.equals("Audio119322") ? app.getString(R.string.error_could_not_get_selected_item)
                : name.equals("Audio119449") ? app.getString(R.string.metadata_not_available, "")
                : name.equals("Audio119432") ? null
                : app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

            // A remote track whose server is down: its tags can't be read.
            PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
            // The adapter's item is changed in place, so the next look-up for row 1 uses the new
            // uri and type.
            AudioItem remote = (AudioItem) adapter.getItem(1);
            remote.uri = "http://127.0.0.1:" + down.getLocalPort() + "/track.mp3";
            remote.type = AudioItem.TrackType.REMOTE_FILE;
            View view = trackInfo(activity, 1);
            assertEquals("Silence Two", text(view, R.id.title_text));
            // With no tags read, the artist line is hidden.
            assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());

            // A live stream whose server is down: the dialog shows what the playlist says.
            remote.type = AudioItem.TrackType.LIVE_STREAM;
            assertEquals("Silence Two", text(trackInfo(activity, 1), R.id.title_text));

            // A track whose asset file is not there.
            ((AudioItem) adapter.getItem(0)).uri = "missing.mp3";
            // Audio119449 answers with a toast naming the track and shows no dialog, which
            // trackInfo would wait for in vain.
            if (name.equals("Audio119449")) {
                chooseFromContextMenu(activity, 0, R.string.audio_context_menu_track_info);
                assertEquals(app.getString(R.string.metadata_not_available, "Silence One"), ShadowToast.getTextOfLatestToast());
                return;
            }
            view = trackInfo(activity, 0);
            assertEquals("Silence One", text(view, R.id.title_text));
            // With no tags read, the dialog falls back on the playlist's description.
            assertEquals("First placeholder track", text(view, R.id.description_text));
            assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
        });
    }

    @Test
    public void eachShowsTheFiguresOfALiveStreamAsTrackInfo() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same body; the screen's name in the path only tells the requests
        // apart.
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>12,1,40,500,9,128,Artist - Song</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            onEachScreen(activity -> {
                RecyclerView recycler = activity.findViewById(R.id.recycler);
                AudioItem item = (AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
                item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + activity.getClass().getSimpleName();
                item.type = AudioItem.TrackType.LIVE_STREAM;
                // The expected text pairs the first figure, 12, with the fifth, 9, counted as
                // unique.
                assertTrue(text(trackInfo(activity, 0), R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
            });
        } finally {
            // Stopped even when a screen fails.
            server.stop(0);
        }
    }

    @Test
    public void eachSharesTheTrack() throws Exception {
        onEachScreen(activity -> {
            chooseFromContextMenu(activity, 0, R.string.audio_context_menu_share);

            Intent sent = shadowOf(activity).getNextStartedActivity();
            // Sharing goes out as ACTION_SEND with text built from the track's title.
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("Listening to Silence One", sent.getStringExtra(Intent.EXTRA_TEXT));
        });
    }

    @Test
    public void eachSetsTheSoundsItsCodeOffersThroughSetRingtoneService() throws Exception {
        // Storage mounted and writable, so the sound file can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        onEachScreen(activity -> {
            // These screens are only checked for the items being absent from the menu.
            if (NO_SOUND_ITEMS.contains(activity.getClass().getSimpleName())) {
                List<String> menu = contextMenu(activity, 0);
                // Dismissed so the next screen does not find this menu as its latest dialog.
                ShadowDialog.getLatestDialog().dismiss();
                for (int item : SOUND_ITEMS) {
                    assertFalse(menu.contains(app.getString(item)));
                }
                return;
            }
            for (int i = 0; i < SOUND_ITEMS.length; i++) {
                chooseFromContextMenu(activity, 0, SOUND_ITEMS[i]);
                // The SetRingtoneService start comes back unrun from runStartedServices.
                Intent set = runStartedServices();
                assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
                // handleIntent runs the intent service's work on this thread, so its toast is
                // there once the looper idles.
                Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals("Silence One is set as the " + app.getString(SOUND_NAMES[i]), ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Wi-Fi is on, so the cache may download; its tasks run as they are started. */
    private void onWifiWithTasksRunAtOnce() {
        connect(ConnectivityManager.TYPE_WIFI);
        // A Runnable::run executor makes each AsyncTask run on the thread that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void connect(int networkType) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // A connected network of the given type, marked available.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            networkType, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A track the cache holds, flagged as downloaded, with its file in the cache folder. */
    private File cached(String url) throws Exception {
        // The file is named after the url, empty, in the cache service's folder.
        File file = new File(cache.get().getCacheDirectory(), url);
        new FileOutputStream(file).close();
        // The shared index's path for the url and the cached flag are both set, as a finished
        // download leaves them.
        AudioCacheService.getCache("audio_cache.dat").setPath(url, file.getPath());
        cache.get().setItemCached(url, true);
        return file;
    }

    @Test
    public void deleteCachedFileFromTheContextMenuDeletesTheTracksFile() throws Exception {
        onWifiWithTasksRunAtOnce();
        // Only Audio119275 is opened for this test.
        Activity activity = open(Audio119275.class.getName(), app.getString(R.string.Audio119275_activity_title));
        File file = cached("silence_1.mp3");

        // Group 19 of the screen's context menu, for its first row, as Android hands the item on.
        RoboMenuItem delete = new RoboMenuItem(0);
        delete.setGroupId(19);
        // The handler is called directly with the item, as Android would call it after a pick.
        activity.onContextItemSelected(delete);
        shadowOf(Looper.getMainLooper()).idle();
        // The deletion runs on the executor set above and its result is posted to the looper, so
        // both are done by now.
        assertFalse(file.exists());
        assertFalse(cache.get().isItemCached("silence_1.mp3"));
    }

    @Test
    public void eachSyncPassClearsTheFlagOfACachedTrackWhoseFileIsGone() throws Exception {
        onWifiWithTasksRunAtOnce();
        String[] urls = {"silence_1.mp3", "silence_2.mp3"};
        onEachScreen(activity -> {
            for (String url : urls) {
                cached(url);
            }
            // Only the second track's file goes, so the pass has to tell the two apart.
            new File(cache.get().getItemPath(urls[1])).delete();
            // Off Wi-Fi the file on disk still counts.
            connect(ConnectivityManager.TYPE_MOBILE);

            // The screen runs its sync pass each time it connects to the cache, here on coming back.
            controller.pause().stop().restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            // The first track's file is still there, so it stays flagged.
            assertTrue(cache.get().isItemCached(urls[0]));
            assertFalse(cache.get().isItemCached(urls[1]));
            // Wi-Fi is restored before the next screen, whose cached calls and sync pass expect
            // it.
            connect(ConnectivityManager.TYPE_WIFI);
        });
    }
}
