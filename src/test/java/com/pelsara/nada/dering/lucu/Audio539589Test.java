/*
 * Drives the Audio539589 screen under Robolectric, opened from the launcher through AppHost, over
 * its list, playback controls, stored modes, track-info dialog for bundled, stream, file and
 * unopenable items, notification-sound setting, sharing, refresh and caching. setUp starts a local
 * HttpServer with two contexts: /7.html serves the mutable page field and counts requests, and
 * /song.ogg serves 2000 zero bytes. Context actions are driven by building a row's context menu in
 * code and passing the matching item to onContextItemSelected. Each action is followed by host.run
 * or host.until before assertions read views, dialogs, or the AudioService and AudioCacheService
 * the test holds.
 */
package com.pelsara.nada.dering.lucu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio539589's jobs, from the launcher, with AppHost as the host and a server on 127.0.0.1 for
 * stream status pages and downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio539589Test {
    /**
     * The saved playlist's id; saveList builds its items under it.
     */
    private static final String LIST_ID = "Audio539589/playlist_981084_616434_539589";

    /**
     * Counts hits on /7.html so a test can show a failed stream lookup is not repeated; the page
     * field next to it is volatile because server threads read it.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();
    /** The stream's 7.html line; null answers 404. */
    private volatile String page = "<body>3,1,5,100,2,128,Live Song</body>";
    private AppHost host;
    private Application app;
    private HttpServer server;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio539589> controller;
    private Audio539589 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = host.app;
        AudioCacheService.registerMap("Audio539589_cache.dat", null);
        player = host.service(AudioService.class.getName());
        cache = host.service(AudioCacheService.class.getName());
        // Port 0 lets the system pick a free port, read back in url(); handlers run on server
        // threads, hence the atomic counter.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            // A null page answers 404 with no body, the failing-lookup case.
            reply(exchange, page == null ? null : page.getBytes("UTF-8"));
        });
        // A fixed 2000-byte body, which the cache test expects as the downloaded file length.
        server.createContext("/song.ogg", exchange -> reply(exchange, new byte[2000]));
        server.start();
    }

    @After
    public void tearDown() {
        // Only when a test opened a screen is it destroyed, before the host and its services
        // close.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.close();
        server.stop(0);
        DataSource.reset();
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        // A length of -1 tells HttpServer there is no body, as the 404 needs; otherwise the exact
        // length is sent, and try-with-resources closes the stream to end the exchange.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A saved list that the screen's manager loads: a tone, a stream, a file, a missing tone. */
    private void saveList() throws Exception {
        // Parallel arrays of location, title, description and type; the stream item's lookup is
        // served by /7.html, as the request count shows, and "missing.ogg" is the asset that
        // cannot be opened.
        Playlist list = new Playlist.PlaylistExpander(LIST_ID, null).expand(
                new String[] {"tone_a.ogg", url("/stream"), url("/song.ogg"), "missing.ogg"},
                new String[] {"Tone", "Radio", "Song", "Gone"},
                new String[] {"A tone", "A stream", "A file", "A lost tone"},
                new String[] {"asset", "stream", "file", "asset"}).build();
        new Playlist.PlaylistLoader(list).save(app, "Audio539589_playlist.json");
    }

    /** Taps the screen's title on the launcher and starts what it opens. */
    private void open() {
        // Screen 2 on the launcher; host.run drains the list loading that setup starts.
        controller = host.open(2, Audio539589.class).setup();
        screen = controller.get();
        host.run();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measures and lays out at 480 by 1600 on each call so the RecyclerView has child views
        // for getChildAt to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the context-menu entry of the given group. */
    private void contextItem(int row, int group) {
        // Builds the menu as a long press would, without showing a dialog, then hands the first
        // item of the wanted group to onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                host.run();
                return;
            }
        }
        // Fails with the group id when the row's menu has no such item.
        throw new AssertionError("no group " + group);
    }

    private void option(int id) {
        // Sends only the id through onOptionsItemSelected, without building the options menu.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Waits for the track-info dialog (2): its title, and its stream section or "" when hidden. */
    private String[] trackInfo() {
        // Requires both the support AlertDialog type and isShowing, so a dialog that is not shown
        // does not count.
        host.until("dialog 2", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        TextView stream = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        // Returns the title and the stream text only when that section is visible; "" means
        // hidden, which the failed-lookup test compares.
        return new String[] {dialogText(R.id.title_text),
                stream.getVisibility() == View.VISIBLE ? stream.getText().toString() : ""};
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheScreensTracks() {
        open();
        RecyclerView list = list();
        // With no saved list the adapter holds the three bundled items.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Warm Tone A", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText());
        assertEquals("Calm Tone C", ((TextView) list.getChildAt(2).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void tapPlaysTheTrack() {
        open();
        list().getChildAt(1).performClick();
        host.run();
        assertTrue(player.isPlaying());
        assertEquals("Warm Tone B", player.getCurrentItem().title);
        assertEquals("Warm Tone B", text(R.id.track_title));
        // The total label is AppHost.TRACK_MS formatted by TimeFormat, so it follows the host's
        // track length.
        assertEquals(TimeFormat.format(AppHost.TRACK_MS), text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsDriveThePlayer() {
        open();
        // Play with no row picked starts the first row, "Warm Tone A".
        click(R.id.play);
        assertEquals("Warm Tone A", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Warm Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Warm Tone A", player.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user-style seek to 2000 ms, read back from the player and shown as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, player.getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void stopFromTheMenuStopsPlayback() {
        open();
        click(R.id.play);
        option(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stop resets the current time to "0:00" and shows the play button again.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        option(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        open();
        // A fresh menu run through create then prepare takes its checked states from the modes the
        // new screen restored.
        Menu menu = new android.support.v7.view.menu.MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // The shuffle choice also reached the service's playlist after the restart.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();
        option(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfABundledTrackSurvivesRotation() throws Exception {
        open();
        // Group 6 opens track info; after rotation the dialog must show the same title and the
        // tone's description.
        contextItem(0, 6);
        assertEquals("Warm Tone A", trackInfo()[0]);
        controller.recreate();
        screen = controller.get();
        // Lets the recreated screen reload its list and bring the dialog back.
        host.run();
        assertEquals("Warm Tone A", trackInfo()[0]);
        assertEquals("A short plain tone", dialogText(R.id.description_text));
    }

    /** A lookup still running at a rotation starts again before the list is loaded again. */
    @Test
    public void trackInfoStillLoadingSurvivesRotation() {
        open();
        // The paused executor keeps the lookup pending across recreate.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        contextItem(0, 6);
        controller.recreate();
        screen = controller.get();
        // Android reopens the saved progress dialog; Robolectric's showDialog keeps none to reopen.
        screen.showDialog(3);
        host.run();
        assertEquals("Warm Tone A", trackInfo()[0]);
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusPage() throws Exception {
        saveList();
        open();
        contextItem(1, 6);
        String[] info = trackInfo();
        // Title, two line separators, then the page's song field; the status text must hold
        // listener and bitrate parts taken from the page line.
        assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Live Song", info[0]);
        assertTrue(info[1], info[1].contains("Listeners: 3 (2 unique)") && info[1].contains("128 kbps"));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        saveList();
        // Registers an artist for the URL-based source of the file item, so the retriever shadow
        // answers with it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url("/song.ogg")),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        open();
        contextItem(2, 6);
        assertEquals("Song", trackInfo()[0]);
        assertEquals("The Band", dialogText(R.id.artist_text));
    }

    @Test
    public void failedLookupsShowTheItemAndAStreamIsNotAskedAgain() throws Exception {
        // With page null every status request gets a 404.
        page = null;
        saveList();
        open();
        contextItem(1, 6);
        assertArrayEquals(new String[] {"Radio", ""}, trackInfo());
        // Robolectric prepares a managed dialog only when it creates it, so each check starts anew.
        screen.removeDialog(2);
        contextItem(1, 6);
        assertEquals("Radio", trackInfo()[0]);
        // Two lookups of the stream, but only one page request: the failed stream is not fetched
        // again.
        assertEquals(1, pageRequests.get());
        screen.removeDialog(2);
        contextItem(3, 6); // a bundled track that cannot be opened
        // The unopenable asset falls back to its own title.
        assertEquals("Gone", trackInfo()[0]);
    }

    @Test
    public void setAsNotificationSoundAsksForSettingsThenSetsIt() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, "media");
        // Storage is granted up front, so only the write-settings step runs here.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        // Group 2 on row 0 is the notification-sound action; its confirm dialog leads to the
        // settings screen.
        contextItem(0, 2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The mode is allowed before the result is delivered, so the screen's recheck passes and
        // it sets the sound.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        host.until("the notification sound",
                () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    private void writeSettings(int mode) {
        // Uses the op-string form of setMode for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void shareSendsTheTrackText() {
        open();
        contextItem(0, 4);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Warm Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        saveList();
        open();
        // The saved list is shown first; refresh replaces it with the expanded bundled list, whose
        // first title is "Warm Tone A".
        assertEquals("Tone", ((PlaylistAdapter) list().getAdapter()).getItem(0).title);
        option(R.id.refresh);
        assertEquals("Warm Tone A", ((PlaylistAdapter) list().getAdapter()).getItem(0).title);
    }

    @Test
    public void cacheForLaterDownloadsTheFile() throws Exception {
        saveList();
        open();
        contextItem(2, 12);
        String uri = url("/song.ogg");
        // Group 12 on row 2, the file item, starts the download; the wait ends when its cache item
        // reaches DOWNLOADED.
        host.until("the download", () -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADED);
        // 2000 is the /song.ogg body size sent by the server.
        assertTrue(new java.io.File(cache.getCachePath(cache.getItem(uri).fileName)).length() == 2000);
    }
}
