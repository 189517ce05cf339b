/*
 * Runs AudioCacheService end to end under Robolectric against a loopback HTTP server that serves
 * three paths: a good track, a track held back until a latch is released, and an HTML page posing
 * as audio. Each test builds the cache service and binds it to an index file with setCurrentFile.
 * It then runs by hand every service start the code queued, the downloader among them, through
 * runStartedServices, and polls with await while local broadcasts are recorded into events. The
 * cache registry is static, so tearDown clears both index names and destroys every service built,
 * and each test starts as a new process would.
 */
package com.ElraRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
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
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The body served for /track.mp3 and /slow.mp3; downloaded files are compared byte for byte
     * against it.
     */
    private static final byte[] TRACK = "ID3 placeholder audio bytes".getBytes();

    private Application app;
    private HttpServer server;
    /**
     * Loopback URL prefix carrying whatever port the system gave the server, since it is bound to
     * port 0.
     */
    private String base;
    /**
     * Holds the /slow.mp3 handler until counted down; tearDown counts it down too, so a blocked
     * handler thread never outlives its test and server.stop can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Start ids handed to startCommand; they rise across all services for the whole test, as
     * Android gives each start its own id.
     */
    private int startId;
    /**
     * One controller per service class name, so a second start of the same service reaches the
     * instance already running instead of creating another.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Every local broadcast received, in arrival order; statusesOf and lastEvent read it, and a
     * test clears it to ignore what came before.
     */
    private final List<Intent> events = new ArrayList<>();
    /**
     * Cache services this test built, destroyed in tearDown; a test that destroys one itself also
     * removes it here so it is not destroyed twice.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        // Blocks the server thread until release is counted down, which keeps the download in
        // DOWNLOADING long enough for the cancel test.
        server.createContext("/slow.mp3", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        // Answers 200 with HTML, so the status alone looks like success; the failure test expects
        // the service to refuse it and report the content type.
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html>Sign in to the network</html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Only the six cache actions, all under one prefix, are recorded.
        for (String event : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "ERROR"})
            filter.addAction("com.ElraRia.AudioCache.broadcast." + event);
        // An intent that carries the default category only matches a filter that lists it, so
        // broadcasts sent with it still reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Lets any /slow.mp3 handler still waiting finish before the server stops.
        release.countDown();
        server.stop(0);
        // LocalBroadcastManager outlives the test, so its receivers are removed.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> controller : services)
            controller.destroy();
        // The registry is static: a new test starts as a new process would.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Also clears the per-screen index name used by the merge test.
        AudioCacheService.registerCache("Audio119269_cache.dat", null);
    }

    /** Starts the services the code asked for, as Android would: one instance of each. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        // Robolectric queues startService calls instead of running them; this drains the queue,
        // and starts made by the commands run here join the same loop until none is pending.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!running.containsKey(name))
                running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            // Every intent, even a repeat for a service already running, is delivered as a new
            // start command with the next id.
            running.get(name).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** The services work on their own threads; their broadcasts arrive on the main looper. */
    private void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 checks 10 ms apart, about five seconds; the main looper is idled before each
        // check so broadcasts posted from worker threads are delivered first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private List<String> statusesOf(String url) {
        List<String> statuses = new ArrayList<>();
        // Calling equals on url means a broadcast without a FILE extra simply does not match.
        for (Intent event : events)
            if (event.getAction().endsWith("STATUS_CHANGE") && url.equals(event.getStringExtra("com.ElraRia.extra.FILE")))
                statuses.add(event.getStringExtra("com.ElraRia.extra.STATUS"));
        return statuses;
    }

    /**
     * Returns the latest broadcast whose action ends in name, or null if none has arrived.
     */
    private Intent lastEvent(String name) {
        Intent last = null;
        for (Intent event : events)
            if (event.getAction().equals("com.ElraRia.AudioCache.broadcast." + name))
                last = event;
        return last;
    }

    private ServiceController<AudioCacheService> buildService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller;
    }

    private AudioCacheService startService(String file) throws Exception {
        // Binding the new service to the index named file may start other services; they are run
        // at once, so the index load has begun before the test goes on.
        AudioCacheService service = buildService().get();
        service.setCurrentFile(file);
        runStartedServices();
        return service;
    }

    /**
     * Shared setup: a cache holding url fully downloaded, waited for until isItemCached reports
     * it.
     */
    private AudioCacheService serviceWithDownloaded(String url) throws Exception {
        AudioCacheService service = startService("audio_cache.dat");
        assertTrue(service.downloadFile(url));
        runStartedServices();
        await(() -> service.isItemCached(url));
        return service;
    }

    @Test
    public void queuedTrackIsDownloadedIntoCacheFolderAndIndexSurvivesRestart() throws Exception {
        String url = base + "/track.mp3";
        ServiceController<AudioCacheService> controller = buildService();
        AudioCacheService service = controller.get();
        service.setCurrentFile("audio_cache.dat");
        runStartedServices();

        // downloadFile answers true once the url is queued; the item is QUEUED and the downloading
        // notification is up before any downloader has run.
        assertTrue(service.downloadFile(url));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url).state);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.status_downloading),
                shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getContentTitle());

        // Runs the downloader that downloadFile started; the item then moves through QUEUED,
        // DOWNLOADING and DOWNLOADED, each broadcast in that order.
        runStartedServices();
        await(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADED);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusesOf(url));
        String path = service.getItemPath(url);
        // The file lands directly in the app's cache folder, and the DOWNLOADED broadcast carries
        // the same path.
        assertEquals(app.getCacheDir(), new File(path).getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(url));
        assertEquals(path, lastEvent("DOWNLOADED").getStringExtra("com.ElraRia.extra.TO_PATH"));
        // With no download left, the download notification is gone.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // The last download ending saves the index.
        runStartedServices();
        // SAVED arrives once the index has been written, after which its file must exist in the
        // app's private files.
        await(() -> lastEvent("SAVED") != null);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        controller.destroy();
        // Forgotten here so tearDown does not destroy it a second time.
        services.remove(controller);
        runStartedServices();

        // A new process: nothing is registered, the index is read from the file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // The index is loaded off the main thread, so the check waits for it.
        AudioCacheService restarted = startService("audio_cache.dat");
        await(() -> restarted.isItemCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(url).state);
        // The restarted service reports the same path the first one wrote.
        assertEquals(path, restarted.getItemPath(url));
    }

    @Test
    public void failedDownloadLeavesTrackUncachedAndReportsError() throws Exception {
        AudioCacheService service = startService("audio_cache.dat");
        // No index file is there yet: its load ends in the generic error first.
        await(() -> lastEvent("ERROR") != null);
        // Cleared so lastEvent("ERROR") below can only be a download's own error.
        events.clear();
        // Not on the server, then a page instead of audio.
        String[][] cases = {{base + "/missing.mp3", "404 Not Found"}, {base + "/page.mp3", "text/html"}};
        // Each case pairs a url with the text the ERROR broadcast is expected to carry in its FILE
        // extra: the server's status line or the content type that was refused.
        for (String[] failure : cases) {
            String url = failure[0];
            assertTrue(service.downloadFile(url));
            runStartedServices();
            await(() -> service.getItem(url).state == CacheItem.CacheState.ERROR);
            assertFalse(service.isItemCached(url));
            // No file is left at the item's path after a failure.
            assertFalse(new File(service.getItemPath(url)).exists());
            assertEquals(failure[1], lastEvent("ERROR").getStringExtra("com.ElraRia.extra.FILE"));
        }
    }

    @Test
    public void withoutNetworkNothingIsQueued() throws Exception {
        AudioCacheService service = startService("audio_cache.dat");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how Robolectric reports being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String url = base + "/track.mp3";

        // Offline, downloadFile refuses at once: it answers false, flags nothing and starts no
        // service.
        assertFalse(service.downloadFile(url));
        assertFalse(service.isItemDownloaded(url));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cachedTrackIsNotDownloadedAgainWhileItsFileExists() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService service = serviceWithDownloaded(url);
        // Runs the index save started after the download, so the queue is empty before the second
        // request.
        runStartedServices();

        // A second request for a cached track is answered without downloading: the item becomes
        // READY and ALREADY_IN_CACHE carries its path once the looper is idled.
        assertTrue(service.downloadFile(url));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        assertEquals(service.getItemPath(url), lastEvent("ALREADY_IN_CACHE").getStringExtra("com.ElraRia.extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        // Nothing is downloaded, so no download notification is left up.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Once the file is gone it is fetched again.
        new File(service.getItemPath(url)).delete();
        // downloadFile checks the file on disk, not just the flag, and queues the downloader
        // again.
        assertTrue(service.downloadFile(url));
        // Only the class of the started service is checked; the download is not run.
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void cancelledDownloadStopsAndLeavesNoFile() throws Exception {
        AudioCacheService service = startService("audio_cache.dat");
        String url = base + "/slow.mp3";
        service.downloadFile(url);
        runStartedServices();
        // Waits until the download is under way while the server holds the response back, so the
        // cancel meets a download in progress.
        await(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(url);
        // Runs whatever start the cancel queued before the server is released.
        runStartedServices();
        // Freeing the server lets the downloader's read return so it can act on the cancel.
        release.countDown();

        await(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isItemCached(url));
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void deletingCachedFileRemovesItAndClearsTheFlag() throws Exception {
        String url = base + "/track.mp3";
        AudioCacheService service = serviceWithDownloaded(url);
        String path = service.getItemPath(url);

        // deleteCachedFile answers true, and the file is removed off the main thread; DELETED then
        // carries the removed path.
        assertTrue(service.deleteCachedFile(url));
        await(() -> lastEvent("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
        assertEquals(path, lastEvent("DELETED").getStringExtra("com.ElraRia.extra.TO_PATH"));
    }

    @Test
    public void screensOldCacheFileIsMergedIntoSharedOneAndDeleted() throws Exception {
        // An older version kept one cache file per screen.
        String url = base + "/track.mp3";
        // Fills the per-screen index with one downloaded track and waits until it is saved to
        // disk.
        AudioCacheService old = startService("Audio119269_cache.dat");
        old.downloadFile(url);
        runStartedServices();
        await(() -> old.isItemCached(url));
        runStartedServices();
        await(() -> lastEvent("SAVED") != null);
        // Dropping its registration means the merge has to read the old index back from its file.
        AudioCacheService.registerCache("Audio119269_cache.dat", null);

        AudioCacheService service = startService("audio_cache.dat");
        service.mergeAndDeleteCache("Audio119269_cache.dat");
        runStartedServices();
        // The merge has finished once the track is cached under the shared index and the old index
        // file is gone.
        await(() -> service.isItemCached(url) && !app.getFileStreamPath("Audio119269_cache.dat").exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
    }
}
