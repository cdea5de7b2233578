/*
 * Tests AudioCacheService with the FileDownloader, AudioCacheLoader and AudioCacheSaver services
 * it starts and the local broadcasts they send. runNext takes the next recorded service intent,
 * checks its class and creates and starts that service, and tearDown destroys every controller. A
 * receiver collects the short name of each broadcast, and await pumps the main looper until the
 * name appears, then removes it so each await needs a new broadcast. A local server serves a
 * 3000-byte tone, and a slow copy of it stalls partway until release opens.
 */
package com.pelsara.nada.dering.lucu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsara.nada.dering.lucu.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The test plays the host: startService only records intents under Robolectric, so each started
 * service is run by hand, and a server on 127.0.0.1 serves the downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action, broadcast and extra names.
     */
    private static final String P = "com.pelsara.nada.dering.lucu.";
    /**
     * The body is all zeros and compared byte for byte, so the length is what tells a full
     * download from a cut one.
     */
    private static final byte[] TONE = new byte[3000];

    /**
     * Filled on the main looper by the receiver and emptied by await, so leftovers show which
     * broadcasts had no matching await.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Holds the slow response after its first 1000 bytes. tearDown opens it, so the handler does
     * not block for its full 10 s wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        AppHost.forgetReceivers();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : new String[] {"audio_cache.dat", "Audio539587_cache.dat"}) {
            // A null map clears each index name, so the map is built from the files and not kept
            // from an earlier test.
            AudioCacheService.registerMap(name, null);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.ogg", exchange -> send(exchange, false));
        server.createContext("/slow.ogg", exchange -> send(exchange, true));
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // LocalBroadcastManager needs every category an intent carries to be in the filter. Adding
        // DEFAULT lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 21 is the length of "AudioCache.broadcast.", so an action like P plus
                // "AudioCache.broadcast.DOWNLOADED" is stored as "DOWNLOADED".
                broadcasts.add(intent.getAction().substring(P.length() + 21));
            }
        }, filter);
        // With a null intent the service is only created, and tests drive it by calling its
        // methods directly.
        service = start(AudioCacheService.class, null);
    }

    @After
    public void tearDown() {
        release.countDown();
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
    }

    /** Sends the tone; the slow one waits for the test in the middle. */
    private void send(HttpExchange exchange, boolean slow) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        // The declared length is the full 3000 bytes, so the client waits for the rest instead of
        // ending early.
        exchange.sendResponseHeaders(200, TONE.length);
        OutputStream out = exchange.getResponseBody();
        out.write(TONE, 0, 1000);
        // Flushing sends the first part now, so the download is already underway when the test
        // cancels it.
        out.flush();
        try {
            if (slow) {
                // After 10 s the wait simply returns and the rest is sent anyway.
                release.await(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
        // Offset 1000 and length 2000 send bytes 1000 to 2999, the rest of the tone.
        out.write(TONE, 1000, 2000);
        out.close();
    }

    private <T extends Service> T start(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        controllers.add(controller);
        if (intent != null) {
            // Start flags 0 and start id 1 deliver the intent the way a first start would.
            controller.startCommand(0, 1);
        }
        return controller.get();
    }

    /** Runs the next service the code started, which must be of the given type. */
    private <T extends Service> T runNext(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Runs the main looper until the broadcast arrives. */
    private void await(String broadcast) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s. Idling the main looper delivers broadcasts the
        // workers posted to it.
        for (int i = 0; i < 1000 && !broadcasts.contains(broadcast); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // remove returns false when the name never arrived, and the message lists what did arrive.
        assertTrue(broadcast + " in " + broadcasts, broadcasts.remove(broadcast));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name, String uri) {
        return new Intent(P + "AudioCache.action." + name).putExtra(P + "extra.FROM_URI", uri);
    }

    private File download(String uri) throws Exception {
        // The running service gets the intent directly. It answers by recording a FileDownloader
        // start, which runNext then runs.
        service.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        runNext(FileDownloader.class);
        await("DOWNLOADED");
        return new File(service.getCachePath(service.getItem(uri).fileName));
    }

    @Test
    public void downloadIntentPutsTheFileInTheCache() throws Exception {
        String uri = url("/tone.ogg");
        File file = download(uri);
        CacheItem item = service.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(new File(service.currentMap.getDirectory()), file.getParentFile());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        // The downloading notification ends with the download.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Already cached: answered at once, and the download notification does not come back.
        service.onStartCommand(action("DOWNLOAD", uri), 0, 2);
        await("ALREADY_IN_CACHE");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String uri = url("/slow.ogg");
        service.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        FileDownloader downloader = runNext(FileDownloader.class);
        service.cancelDownload(uri);
        // Cancelling records another intent for the downloader. It goes to the running downloader
        // instead of a new one, so the stalled transfer is the one stopped.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the stalled response lets the downloader see the cancel while it reads the
        // rest.
        release.countDown();
        for (int i = 0; i < 1000 && service.getItem(uri).state != CacheState.CANCELLED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CacheState.CANCELLED, service.getItem(uri).state);
        // The partly written file must be gone, and the cache directory left empty.
        assertEquals(0, new File(service.currentMap.getDirectory()).list().length);
        assertFalse(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        String uri = url("/tone.ogg");
        File file = download(uri);
        service.onStartCommand(action("DELETE", uri), 0, 2);
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).pinned);
        // Deleting unpins the entry and sets it back to READY, not removes it.
        assertEquals(CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void missingFileEndsInError() throws Exception {
        String uri = url("/missing.ogg");
        // The server has no handler for this path, so HttpServer answers 404.
        service.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        runNext(FileDownloader.class);
        await("ERROR");
        assertEquals(CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
    }

    /** A download made before any screen named the index is kept when the index becomes current. */
    @Test
    public void aDownloadBeforeTheFirstIndexIsKept() throws Exception {
        String uri = url("/tone.ogg");
        download(uri);
        service.switchFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        // Loading an index that does not exist yet ends in ERROR, and the download made earlier
        // must still be in the map.
        await("ERROR"); // no file yet
        assertTrue(service.isCached(uri));
    }

    /** A change made while a save is in flight is written by the next save. */
    @Test
    public void aChangeDuringASaveIsSavedNext() throws Exception {
        Intent saveIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true);
        service.switchFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        await("ERROR");
        service.setStatus(url("/a.ogg"), CacheState.QUEUED);
        service.onStartCommand(saveIfChanged, 0, 1);
        // The save intent is taken but not yet run, so the change to b lands between the save
        // request and the saver.
        Intent save = shadowOf(app).getNextStartedService();
        Thread.sleep(5);
        service.setStatus(url("/b.ogg"), CacheState.QUEUED);
        start(AudioCacheSaver.class, save);
        await("SAVED");
        // This second conditional save must still start a saver, since b changed after the first
        // save was requested.
        service.onStartCommand(saveIfChanged, 0, 2);
        runNext(AudioCacheSaver.class);
        await("SAVED");
    }

    /** A file delete that ends after the service is gone still resets its entry. */
    @Test
    public void aDeleteEndingAfterTheServiceIsGoneResetsTheEntry() throws Exception {
        String uri = url("/tone.ogg");
        File file = download(uri);
        CacheItem item = service.getItem(uri);
        service.deleteCachedFile(uri);
        // The service is destroyed while its delete is still running, and the DELETED broadcast
        // and the reset of the held item must still happen.
        controllers.get(0).destroy();
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(item.pinned);
    }

    /** Saves a legacy index, merges it into a fresh service's index, saves that and loads it back. */
    @Test
    public void savedMapLoadsBack() throws Exception {
        String uri = url("/tone.ogg");
        service.switchFile("Audio539587_cache.dat");
        runNext(AudioCacheLoader.class);
        await("ERROR"); // no file yet
        download(uri);
        // Finishing the download leads to a saver start for the index.
        runNext(AudioCacheSaver.class);
        await("SAVED");
        CacheItem saved = service.getItem(uri);

        // A new process: nothing registered, the map comes from the files.
        AudioCacheService.registerMap("Audio539587_cache.dat", null);
        service = start(AudioCacheService.class, null);
        service.switchFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        await("ERROR");
        // Merging the legacy index into the current one brings back the downloaded entry.
        service.mergeFile("Audio539587_cache.dat");
        runNext(AudioCacheLoader.class);
        await("LOADED");
        assertSameItem(saved, service.getItem(uri));
        // The legacy file is removed off the test thread after the merge, so the test waits for it
        // to go.
        for (int i = 0; i < 1000 && app.getFileStreamPath("Audio539587_cache.dat").exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(app.getFileStreamPath("Audio539587_cache.dat").exists());

        // Without ONLY_IF_CHANGED this saves the merged index unconditionally.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runNext(AudioCacheSaver.class);
        await("SAVED");
        AudioCacheService.registerMap("audio_cache.dat", null);
        service = start(AudioCacheService.class, null);
        service.switchFile("audio_cache.dat");
        runNext(AudioCacheLoader.class);
        // A third service loading "audio_cache.dat" must find the merged entry there.
        await("LOADED");
        assertSameItem(saved, service.getItem(uri));
    }

    /**
     * Compares only file name, pin and state, because the reloaded items are different objects.
     */
    private static void assertSameItem(CacheItem expected, CacheItem actual) {
        assertEquals(expected.fileName, actual.fileName);
        assertEquals(expected.pinned, actual.pinned);
        assertEquals(expected.state, actual.state);
    }
}
