package com.ElraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    private final Downloader.DownloadListener2 streamListener = new Downloader.DownloadListener2() {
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
        serve("/", 200, "<html><head></head><body>12,1,40,500,9,128,Artist - Song, live</body></html>", asked);

        run(new Downloader(streamListener), base + "/stream;stream.mp3");

        assertEquals("[GET /7.html Mozilla/5.0]", asked.toString());
        assertEquals(1, told.size());
        DownloadResult result = (DownloadResult) told.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(500, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, live", result.getSongTitle());
    }

    @Test
    public void liveStreamFailureTellsTheUrlAndItsCodeThenNoResult() throws Exception {
        serve("/", 404, "no status here", null);
        String unreachable = "http://127.0.0.1:" + freePort() + "/";

        run(new Downloader(streamListener), base + "/");
        run(new Downloader(streamListener), base.replace("http", "nohttp"));
        run(new Downloader(streamListener), unreachable);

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
        serve("/", 200, "<html><body>12,1,40</body></html>", null);

        run(new Downloader(streamListener), base + "/");

        assertEquals(base + "/ -2", told.get(0));
        assertNull(told.get(1));
    }

    @Test
    public void readsAnId3v24TagWithItsTextEncodings() throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // An extended header of six bytes, its size counting itself.
        frames.write(new byte[] {0, 0, 0, 6, 1, 0});
        frame(frames, "TIT2", 3, "Title".getBytes(StandardCharsets.UTF_8));
        frame(frames, "TPE1", 1, "Künstler\0".getBytes(StandardCharsets.UTF_16));
        frame(frames, "TALB", 3, "Album\0Second".getBytes(StandardCharsets.UTF_8));
        frame(frames, "TDRC", 0, "1999".getBytes(StandardCharsets.ISO_8859_1));
        frames.write(new byte[20]);
        byte[] body = frames.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] {'I', 'D', '3', 4, 0, 0x40});
        file.write(syncsafe(body.length));
        file.write(body);
        file.write(new byte[] {(byte) 0xff, (byte) 0xfb, 0, 0});

        TrackInfo info = TrackInfo.read(new ByteArrayInputStream(file.toByteArray()));

        assertEquals("Künstler", info.artist);
        assertEquals("Album", info.album);
        assertEquals("1999", info.year);
        assertNull(TrackInfo.read(new ByteArrayInputStream(new byte[] {(byte) 0xff, (byte) 0xfb, 0, 0, 0, 0, 0, 0, 0, 0})));
    }

    private static void frame(ByteArrayOutputStream out, String id, int encoding, byte[] text) throws IOException {
        out.write(id.getBytes(StandardCharsets.ISO_8859_1));
        out.write(syncsafe(text.length + 1));
        out.write(new byte[] {0, 0, (byte) encoding});
        out.write(text);
    }

    private static byte[] syncsafe(int n) {
        return new byte[] {(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)};
    }

    /** Serves one answer under a path on 127.0.0.1, noting each request's method, path and agent. */
    private void serve(String path, final int status, final Object body, final List<String> asked) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return probe.getLocalPort();
        }
    }

    /** Runs a task as the screens do and lets the main looper deliver its result. */
    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        task.execute(params).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
