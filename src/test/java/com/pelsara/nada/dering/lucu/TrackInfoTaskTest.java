/*
 * Drives ShoutcastLookupTask, AssetInfoTask and RemoteInfoTask and records what their callbacks
 * receive. ShoutcastLookupTask is run against a local HTTP server whose only context is /7.html,
 * so a parsed result shows the task requested that path on the stream's host. The page field
 * chooses the server's reply per test; it is volatile because the server's own thread reads it.
 * AssetInfoTask reads metadata registered through ShadowMediaMetadataRetriever. Each task is
 * executed, awaited with get(), and then the main looper is idled so its callback runs before the
 * assertions.
 */
package com.pelsara.nada.dering.lucu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /** The 7.html body the server sends; null gives a 404. */
    private volatile String page;
    private final List<Object> events = new ArrayList<>();
    private final ShoutcastLookupTask.ResultCallback callback = new ShoutcastLookupTask.ResultCallback() {
        @Override
        public void onResult(ShoutcastInfo info) {
            events.add(info);
        }

        @Override
        public void onError(String url, int code) {
            // Errors are stored as "url code" strings so one list keeps both kinds of event in
            // arrival order.
            events.add(url + " " + code);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 binds any free port; streamUrl reads back the chosen one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            // A length of -1 tells HttpServer there is no body, which is what the 404 case and an
            // empty page need; 0 would mean a chunked body.
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Waits for an executed task and delivers its result on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() waits only for the background work. The callback is posted to the main looper and
        // runs only when that looper is idled.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageLineIsParsedIntoItsFields() throws Exception {
        // Seven comma-separated fields precede the title. The title itself contains a comma, so
        // the check shows that everything after the sixth comma is kept whole as now-playing.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Band - Song, live</body></html>";
        finish(new ShoutcastLookupTask(callback).execute(streamUrl()));

        ShoutcastInfo info = (ShoutcastInfo) events.get(0);
        assertEquals(1, events.size());
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getNowPlaying());
    }

    @Test
    public void failedLookupGivesErrorWithUrlThenEmptyResult() throws Exception {
        page = "<html><body>Not a status line</body></html>";
        finish(new ShoutcastLookupTask(callback).execute(streamUrl()));
        // With page null the server answers 404.
        page = null;
        finish(new ShoutcastLookupTask(callback).execute(streamUrl()));
        // Binding and then closing a socket yields a port with no listener, so the connection
        // fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        closed.close();
        finish(new ShoutcastLookupTask(callback).execute(unreachable));

        // Each failure produces two events: the error string, then the shared
        // ShoutcastInfo.empty() instance (checked with assertSame). The expected codes are -1 for
        // a body without a status line, -3 for the 404, and -2 for the unreachable host.
        assertEquals(6, events.size());
        assertEquals(streamUrl() + " -1", events.get(0));
        assertEquals(streamUrl() + " -3", events.get(2));
        assertEquals(unreachable + " -2", events.get(4));
        for (int i = 1; i < 6; i += 2) {
            assertSame(ShoutcastInfo.empty(), events.get(i));
        }
    }

    @Test
    public void trackTagsArriveAsTrackInfoAndNoneAsNull() throws Exception {
        File file = File.createTempFile("track", ".ogg");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The DataSource uses the same descriptor, offset 0 and length 64 as the
        // AssetFileDescriptor, so the retriever in AssetInfoTask finds these tags.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        List<TrackInfo> results = new ArrayList<>();
        finish(new AssetInfoTask(results::add).execute(afd));
        // No metadata is registered for this URL, so the callback receives null rather than a
        // TrackInfo.
        finish(new RemoteInfoTask(results::add).execute(streamUrl()));

        assertEquals(2, results.size());
        assertEquals("Artist", results.get(0).artist);
        assertEquals("Album", results.get(0).album);
        assertEquals("2001", results.get(0).year);
        assertNull(results.get(1));
        file.delete();
    }
}
