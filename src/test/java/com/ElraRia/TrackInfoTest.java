/*
 * Drives Downloader, AssetInfoTask and RemoteInfoTask as the screens do, through run, against
 * answers from one HttpServer on 127.0.0.1. The server is started by serve on first use and
 * stopped by stopServer after each test. Both listeners append to told, so each test checks the
 * calls in order. The ID3 helpers build a tag in memory to test TrackInfo.read directly.
 */
package com.ElraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The track info look-ups against real input: ID3 tags of an asset and of a file served on
 * 127.0.0.1, and a live stream's Shoutcast status page served there.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private String base;

    /** What the listeners were told, in order. */
    private final List<Object> told = new ArrayList<>();

    private final TrackInfoListener tagsListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            told.add(trackInfo);
        }
    };

    /**
     * Errors are recorded as the URL and the code joined by a space, so they compare as strings.
     */
    private final Downloader.DownloadListener streamListener = new Downloader.DownloadListener() {
        @Override
        public void onDownloaded(DownloadResult result) {
            told.add(result);
        }

        @Override
        public void onError(String url, int code) {
            told.add(url + " " + code);
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamShowsWhatItsServerAnswers() throws Exception {
        final List<String> asked = new ArrayList<>();
        // A context on / answers every path, so the status request reaches it even though the
        // stream path was asked for.
        serve("/", 200, "<html><head></head><body>12,1,40,500,9,128,Artist - Song, live</body></html>", asked);

        run(new Downloader(streamListener), base + "/stream;stream.mp3");

        // The downloader asks for /7.html on the same server instead of the stream path, sending
        // the agent string shown.
        assertEquals("[GET /7.html Mozilla/5.0]", asked.toString());
        assertEquals(1, told.size());
        DownloadResult result = (DownloadResult) told.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(500, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        // The seventh value keeps its comma: only the first six commas split the page.
        assertEquals("Artist - Song, live", result.getSongTitle());
    }

    @Test
    public void liveStreamFailureTellsTheUrlAndItsCodeThenNoResult() throws Exception {
        serve("/", 404, "no status here", null);
        String unreachable = "http://127.0.0.1:" + freePort() + "/";

        run(new Downloader(streamListener), base + "/");
        run(new Downloader(streamListener), base.replace("http", "nohttp"));
        run(new Downloader(streamListener), unreachable);

        // Each failure calls onError and then onDownloaded with null. The code is -2 for the 404
        // answer, -3 for a URL whose scheme is not http, and -1 when nothing listens on the port.
        List<Object> expected = new ArrayList<>();
        expected.add(base + "/ -2");
        expected.add(null);
        expected.add(base.replace("http", "nohttp") + " -3");
        expected.add(null);
        expected.add(unreachable + " -1");
        expected.add(null);
        assertEquals(expected, told);
    }

    @Test
    public void statusPageThatIsNotSevenValuesIsNoStatus() throws Exception {
        // This page holds only three values. A status page must hold seven, and a short one gives
        // the same -2 and null as an HTTP error.
        serve("/", 200, "<html><body>12,1,40</body></html>", null);

        run(new Downloader(streamListener), base + "/");

        assertEquals(base + "/ -2", told.get(0));
        assertNull(told.get(1));
    }

    @Test
    public void assetFileShowsItsTags() throws Exception {
        // As the screen opens an asset track: AssetManager.openFd() of the playlist's file.
        run(new AssetInfoTask(tagsListener), context().getAssets().openFd("silence_1.mp3"));

        TrackInfo info = (TrackInfo) told.get(0);
        assertEquals("Placeholder Artist", info.artist);
        assertEquals("Placeholder Album", info.album);
        assertEquals("2020", info.year);
    }

    @Test
    public void remoteFileShowsTheTagsOfWhatItsServerSends() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (InputStream in = context().getAssets().open("silence_2.mp3")) {
            for (int b; (b = in.read()) >= 0; ) {
                file.write(b);
            }
        }
        // The file is served on / so the path asked below needs no context of its own; its year,
        // 2021, tells this file's tag apart from the first asset's.
        serve("/", 200, file.toByteArray(), null);

        run(new RemoteInfoTask(tagsListener), base + "/silence_2.mp3");

        TrackInfo info = (TrackInfo) told.get(0);
        assertEquals("Placeholder Artist", info.artist);
        assertEquals("Placeholder Album", info.album);
        assertEquals("2021", info.year);
    }

    @Test
    public void remoteFileThatCanNotBeReadTellsNull() throws Exception {
        serve("/missing.mp3", 404, "not found", null);
        serve("/untagged.mp3", 200, new byte[] {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0, 0, 0, 0, 0, 0, 0, 0, 0}, null);

        // The three failures (a 404, bytes with no tag and a closed port) each tell the listener
        // null rather than raising an error.
        run(new RemoteInfoTask(tagsListener), base + "/missing.mp3");
        run(new RemoteInfoTask(tagsListener), base + "/untagged.mp3");
        run(new RemoteInfoTask(tagsListener), "http://127.0.0.1:" + freePort() + "/song.mp3");

        assertEquals(Arrays.asList(null, null, null), told);
    }

    @Test
    public void readsAnId3v24TagWithItsTextEncodings() throws IOException {
        // An extended header of six bytes, its size counting itself; a title long enough for its
        // frame size to differ from a plain number.
        byte[] file = id3(new byte[] {0, 0, 0, 6, 1, 0}, frame("TIT2", 3, new String(new char[200]).replace('\0', 't')),
                frame("TPE1", 1, "Künstler"), frame("TALB", 3, "Album\0Second"), frame("TDRC", 0, "1999"));

        // The UTF-16 artist decodes, the album stops at its NUL, and the ISO-8859-1 year reads as
        // is.
        TrackInfo info = TrackInfo.read(new ByteArrayInputStream(file));

        assertEquals("Künstler", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
    }

    /** An ID3v2.4 tag with the frames and some padding, then the start of a frame of audio. */
    private static byte[] id3(byte[] extendedHeader, byte[]... frames) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(extendedHeader);
        for (byte[] frame : frames) {
            body.write(frame);
        }
        // Twenty zero bytes of padding close the tag.
        body.write(new byte[20]);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The header is "ID3", version 4, revision 0, and flag 0x40 when there is an extended
        // header. Next comes the syncsafe size of everything after these ten bytes, up to the
        // audio.
        file.write(new byte[] {'I', 'D', '3', 4, 0, (byte) (extendedHeader.length > 0 ? 0x40 : 0)});
        file.write(syncsafe(body.size()));
        body.writeTo(file);
        file.write(new byte[] {(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0});
        return file.toByteArray();
    }

    /** A text frame; encoding 1 is UTF-16 with its byte order mark. */
    private static byte[] frame(String id, int encoding, String text) throws IOException {
        // StandardCharsets.UTF_16 writes a big-endian byte order mark first.
        byte[] bytes = text.getBytes(encoding == 1 ? StandardCharsets.UTF_16
                : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        // The size counts the encoding byte before the text; no terminator follows the text.
        int size = bytes.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes(StandardCharsets.ISO_8859_1));
        out.write(syncsafe(size));
        // Two zero flag bytes, then the encoding byte.
        out.write(new byte[] {0, 0, (byte) encoding});
        out.write(bytes);
        return out.toByteArray();
    }

    /**
     * Each byte holds seven bits with the high bit clear, so values up to 2^28 - 1 fit. For
     * example, 201 becomes 0, 0, 1, 73, where a plain number would be 0, 0, 0, 201.
     */
    private static byte[] syncsafe(int n) {
        return new byte[] {(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)};
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Serves one answer under a path on 127.0.0.1 (one server for the test), noting each request's method, path and agent. */
    private void serve(String path, final int status, final Object body, final List<String> asked) throws IOException {
        // The server starts on first use and is reused, so every path in a test shares one port
        // and one base.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // HttpServer rejects a second context on the same path, so each path is served once per
        // test.
        server.createContext(path, exchange -> {
            if (asked != null) {
                asked.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                        + exchange.getRequestHeaders().getFirst("User-Agent"));
            }
            byte[] bytes = body instanceof byte[] ? (byte[]) body : ((String) body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Binds a free loopback port and closes it at once, leaving a port where nothing is expected
     * to listen.
     */
    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return probe.getLocalPort();
        }
    }

    /** Runs a task as the screens do and lets the main looper deliver its result. */
    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // get waits up to 20 seconds for the background work; idling then delivers the result
        // posted to the main looper.
        task.execute(params).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
