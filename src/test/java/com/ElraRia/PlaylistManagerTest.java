/*
 * Tests that drive the playlist managers as IntentServices under Robolectric and check their
 * results. Each test builds an explicit intent with a per-manager action and shared extras, runs
 * it through a service controller, then idles the main looper so that LocalBroadcastManager
 * delivers the replies to the collecting receiver. Results are read from the newest broadcast of
 * each kind, and from the managers' static playlist and status methods, which are found by
 * signature through reflection. A local HttpServer serves one RSS feed at two paths, and the slow
 * path blocks on a latch so that an expansion can be held in mid-request while a cancel arrives.
 * The static feedUrl field and the latches are shared between the tests and the server threads, so
 * each test sets them before it expands.
 */
package com.ElraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers' four actions, driven as Android drives an IntentService, with their
 * local broadcasts and stored status read back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use this one fixed prefix for every manager, while actions carry each manager's own
     * prefix, built by prefix().
     */
    private static final String EXTRA = "com.ElraRia.PlaylistManager.extra.";
    /**
     * Two items: only the first has a pubDate, which is where the asserted year 2020 comes from.
     * The channel title and itunes:author show up in the feed test as the playlist and album title
     * and as the artist.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\""
        + " xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
        + "<title>Test Cast</title><itunes:author>Cast Host</itunes:author><language>en</language>"
        + "<item><title>Episode 1</title><description>First</description>"
        + "<pubDate>Mon, 02 Mar 2020 10:00:00 GMT</pubDate>"
        + "<enclosure url=\"http://127.0.0.1/ep1.mp3\" type=\"audio/mpeg\"/></item>"
        + "<item><title>Episode 2</title><description>Second</description>"
        + "<enclosure url=\"http://127.0.0.1/ep2.mp3\" type=\"audio/mpeg\"/></item>"
        + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are appended in arrival order, so lastBroadcast() scans from the end to get the
     * newest one of each kind.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Runs only when the main looper is idled, which is why handle() and the cancel test
            // idle it after each intent.
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Replaced with a fresh latch before each expansion in the cancel test; the slow handler
     * counts it down to signal that the request has reached the server.
     */
    private CountDownLatch slowFeedRequested;
    /**
     * Initialised here so that stopServer() can count it down in tests that never replace it.
     */
    private CountDownLatch slowFeedReleased = new CountDownLatch(1);

    /** Audio119269's manager, with the first entry of the section's files a feed on the test server. */
    public static class FeedSectionManager extends Audio119269_PlaylistManager {
        /**
         * Static because Resources are built inside the service, with no test instance at hand; it
         * is read by feedSection() for both subclasses and must be set before an expand.
         */
        static String feedUrl;

        @Override
        public Resources getResources() {
            // Every resource lookup the manager makes through getResources() passes through the
            // wrapper.
            return feedSection(super.getResources());
        }
    }

    /** Audio119315's manager, with the same feed. */
    public static class FeedSection119315Manager extends Audio119315_PlaylistManager {
        @Override
        public Resources getResources() {
            return feedSection(super.getResources());
        }
    }

    /**
     * Copies the base's assets, metrics and configuration into an anonymous Resources that
     * overrides only two string arrays. The ids are Audio119269's, and expandIntent() always
     * passes those ids, so the override also reaches the Audio119315 subclass.
     */
    private static Resources feedSection(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                if (id == R.array.Audio119269_track_files) {
                    // Feed entry first and asset second: after expansion the two episodes fill
                    // indexes 0 and 1, and silence_2.mp3 moves to index 2.
                    return new String[] {FeedSectionManager.feedUrl, "silence_2.mp3"};
                }
                if (id == R.array.Audio119269_track_types) {
                    return new String[] {"PODCAST", "ASSET"};
                }
                // Titles, descriptions and every other id still come from the real resources.
                return super.getStringArray(id);
            }
        };
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the actual port back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/slow.xml", exchange -> {
            // Runs on a server thread: it signals the test first, then holds the response for up
            // to 10 seconds until it is released.
            slowFeedRequested.countDown();
            try {
                slowFeedReleased.await(10, TimeUnit.SECONDS);
                byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                // The client went away.
            }
            // The exchange is closed whether the response was sent or not.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releases any slow handler that is still waiting before the server stops.
        slowFeedReleased.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Walks up the superclasses until a name ends in _PlaylistManager, so the test subclasses map
     * to their parent's prefix. For example, FeedSectionManager maps to
     * Audio119269_PlaylistManager, which gives "com.ElraRia.Audio119269.PlaylistManager.".
     */
    private static String prefix(Class<?> manager) {
        while (!manager.getSimpleName().endsWith("_PlaylistManager")) {
            manager = manager.getSuperclass();
        }
        return "com.ElraRia." + manager.getSimpleName().replace("_PlaylistManager", "")
            + ".PlaylistManager.";
    }

    private void listen(Class<?> manager) {
        IntentFilter filter = new IntentFilter();
        // An intent filter matches only broadcasts whose categories it lists, so the default
        // category is added for replies that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
            "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix(manager) + "broadcast." + name);
        }
        // In the loop test this is undone at the end of each iteration, before the next manager
        // registers the same receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** The manager's static with this signature, whatever its name. */
    private static Method staticMethod(Class<?> manager, Class<?> returns, Class<?>... params)
        throws Exception {
        // Matches by static modifier, return type and exact parameter list, not by name, and it
        // searches the manager and its ancestors up to but excluding IntentService. If two statics
        // share a signature, getDeclaredMethods order decides which one is returned.
        Class<?> cls = manager;
        while (cls != IntentService.class) {
            for (Method method : cls.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && java.util.Arrays.equals(method.getParameterTypes(), params)) {
                    method.setAccessible(true);
                    return method;
                }
            }
            cls = cls.getSuperclass();
        }
        throw new AssertionError(manager.getSimpleName() + " has no static " + returns.getSimpleName());
    }

    private Intent intent(Class<?> manager, String action, String filename) {
        // An explicit component intent: the action carries the manager's prefix and the component
        // is the manager class itself.
        Intent intent = new Intent(prefix(manager) + "action." + action, null, context, manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent expandIntent(Class<?> manager, String filename) {
        Intent intent = intent(manager, "EXPAND", filename);
        // Always Audio119269's arrays, whatever the manager, so every manager expands the same
        // entries.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio119269_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio119269_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio119269_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio119269_track_types);
        // Asks for a save after the expansion, which is what produces the PLAYLIST_SAVED broadcast
        // and the file that later loads read.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(Class<?> manager, String filename, long maxAgeMillis) {
        Intent intent = intent(manager, "LOAD", filename);
        // Passed as a long; the tests use 86400000 (one day) and 0, which accepts a file two days
        // old.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    private <T extends IntentService> IntentServiceController<T> handle(Class<T> manager,
                                                                          Intent intent) {
        // handleIntent() runs onHandleIntent on the test thread, so the work has finished when the
        // call returns; the idle then delivers the broadcasts it posted.
        IntentServiceController<T> controller =
            Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The skeleton playlist a screen hands to its manager before asking it to expand. */
    private void setSkeleton(Class<?> manager) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The id the EXPANDED broadcast is checked against later: the simple name followed by
        // "/playlist_0".
        expander.id = manager.getSimpleName() + "/playlist_0";
        staticMethod(manager, void.class, Playlist.class).invoke(null, expander.build());
    }

    private Intent lastBroadcast(String suffix) {
        // Matching on the action's suffix ignores the manager prefix, and going backwards returns
        // the most recent match.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(suffix)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + suffix + " broadcast in " + broadcasts);
    }

    private Object status(Class<?> manager) throws Exception {
        return staticMethod(manager, PlaylistStatus.class, ContextWrapper.class)
            .invoke(null, new ContextWrapper(context));
    }

    @Test
    public void everyDeclaredManagerExpandsSavesAndLoadsItsSectionPlaylist() throws Exception {
        // Lists the services declared for the package; only those whose name ends in
        // _PlaylistManager are counted and exercised.
        ServiceInfo[] services = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
        int managers = 0;
        for (ServiceInfo service : services) {
            if (!service.name.endsWith("_PlaylistManager")) {
                continue;
            }
            managers++;
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> manager =
                (Class<? extends IntentService>) Class.forName(service.name);
            String name = manager.getSimpleName();
            String file = name + "_playlist.json";
            // Cleared so that lastBroadcast() cannot pick up a reply left over from the previous
            // manager.
            broadcasts.clear();
            listen(manager);
            setSkeleton(manager);

            handle(manager, expandIntent(manager, file));
            assertEquals(name, name + "/playlist_0",
                lastBroadcast("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(name, file, lastBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            assertEquals(name, PlaylistStatus.SAVED, status(manager));

            // Clears the current playlist so that the loaded one can only come from the saved
            // file.
            staticMethod(manager, void.class, Playlist.class).invoke(null, (Playlist) null);
            handle(manager, loadIntent(manager, file, 86400000L));
            lastBroadcast("PLAYLIST_LOADED");
            assertEquals(name, PlaylistStatus.FRESH, status(manager));
            Playlist loaded = (Playlist) staticMethod(manager, Playlist.class).invoke(null);
            assertEquals(name, 2, loaded.size());
            assertEquals(name, "Silence Two", loaded.getItem(1).title);

            // A file that doesn't exist is reported with the NOT_FOUND status extra.
            handle(manager, loadIntent(manager, "missing.json", 86400000L));
            assertEquals(name, "NOT_FOUND",
                lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            // A file the loader can't read ends the load: it is not left as still loading.
            try (FileOutputStream out = context.openFileOutput("unreadable.json", Context.MODE_PRIVATE)) {
                // The text before the first newline is where the saved file's timestamp sits (the
                // stale test rewrites exactly that part), so "x" cannot be read as a number.
                out.write("x\n{}".getBytes());
            }
            handle(manager, loadIntent(manager, "unreadable.json", 86400000L));
            // Only rules out LOADING; which status takes its place is not pinned down.
            assertNotEquals(name, PlaylistStatus.LOADING, status(manager));
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
        // The number of manager services the manifest is expected to declare.
        assertEquals(66, managers);
    }

    @Test
    public void feedEntryIsExpandedSavedAndLoadedAgainUntilItIsStale() throws Exception {
        FeedSectionManager.feedUrl = url("/feed.xml");
        Class<FeedSectionManager> manager = FeedSectionManager.class;
        listen(manager);
        setSkeleton(manager);

        handle(manager, expandIntent(manager, "feed_playlist.json"));
        lastBroadcast("PLAYLIST_EXPANDED");
        lastBroadcast("PLAYLIST_SAVED");
        Playlist expanded = Audio119269_PlaylistManager.getCurrentPlaylist();
        // 3 = the two feed episodes plus the asset entry.
        assertEquals(3, expanded.size());
        assertEquals("http://127.0.0.1/ep1.mp3", expanded.getUri(0));
        assertEquals("Episode 2", expanded.getItem(1).title);
        assertEquals("Cast Host", expanded.getItem(0).artist);
        assertEquals("Test Cast", expanded.getItem(0).album);
        assertEquals("2020", expanded.getItem(0).year);
        assertTrue(expanded.getItem(0).isDownloadable());
        assertEquals("silence_2.mp3", expanded.getUri(2));
        assertEquals("Test Cast", expanded.title);

        Audio119269_PlaylistManager.setCurrentPlaylist(null);
        handle(manager, loadIntent(manager, "feed_playlist.json", 86400000L));
        lastBroadcast("PLAYLIST_LOADED");
        // The reloaded playlist is compared with the expanded one through matches(), not by
        // reference.
        assertTrue(Audio119269_PlaylistManager.getCurrentPlaylist().matches(expanded));

        // Two days old: older than the one-day max age, though a max age of 0 still takes it.
        File file = context.getFileStreamPath("feed_playlist.json");
        // Keeps everything from the first newline onward and swaps only the timestamp line.
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Two days in milliseconds is 172800000, twice the one-day max age used below.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        try (OutputStream out = new FileOutputStream(file)) {
            out.write((twoDaysAgo + text.substring(text.indexOf('\n'))).getBytes(StandardCharsets.UTF_8));
        }
        handle(manager, loadIntent(manager, "feed_playlist.json", 86400000L));
        assertEquals("STALE", lastBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A max age of 0 takes the file whatever its age.
        handle(manager, loadIntent(manager, "feed_playlist.json", 0L));
        assertEquals(PlaylistStatus.FRESH, Audio119269_PlaylistManager.getStatus(new ContextWrapper(context)));
    }

    @Test
    public void cancelStopsAnExpansionUnderWayAndAQueuedLoad() throws Exception {
        // Every expansion in this test blocks in the slow handler until the test releases it.
        FeedSectionManager.feedUrl = url("/slow.xml");
        for (Class<? extends IntentService> manager : java.util.Arrays.asList(
            FeedSectionManager.class, FeedSection119315Manager.class)) {
            String name = manager.getSimpleName();
            broadcasts.clear();
            // CountDownLatch cannot be reset, so each manager gets new latches.
            slowFeedRequested = new CountDownLatch(1);
            slowFeedReleased = new CountDownLatch(1);
            listen(manager);
            setSkeleton(manager);
            // Kept so the test can check that a cancelled expansion leaves the current playlist as
            // it was.
            Playlist skeleton = (Playlist) staticMethod(manager, Playlist.class).invoke(null);

            IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(manager).create();
            final Intent expand = expandIntent(manager, "slow.json");
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            Thread worker = new Thread(() -> {
                try {
                    onHandleIntent.invoke(controller.get(), expand);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
            worker.start();
            // Once the server has seen the request, the expansion is known to be under way.
            assertTrue(name, slowFeedRequested.await(10, TimeUnit.SECONDS));
            // Delivered straight to onStartCommand on the test thread, because the worker thread
            // is still inside onHandleIntent.
            controller.get().onStartCommand(intent(manager, "CANCEL", null), 0, 2);
            // Bounded wait of 10 seconds, so the test cannot hang on the worker.
            worker.join(10000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, "CANCELLED_EXPANDING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
            assertEquals(name, skeleton, staticMethod(manager, Playlist.class).invoke(null));
            // A cancelled expansion must not write its save file.
            assertFalse(name, context.getFileStreamPath("slow.json").exists());
            // Lets the blocked server handler finish before the next iteration.
            slowFeedReleased.countDown();
        }

        broadcasts.clear();
        IntentServiceController<Audio119269_PlaylistManager> loading = Robolectric.buildIntentService(
            Audio119269_PlaylistManager.class, loadIntent(Audio119269_PlaylistManager.class, "slow.json", 0L)).create();
        // The cancel reaches the service before its load intent is handled, so the queued load
        // reports CANCELLED_LOADING when it runs.
        loading.get().onStartCommand(intent(Audio119269_PlaylistManager.class, "CANCEL", null), 0, 2);
        loading.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
    }
}
