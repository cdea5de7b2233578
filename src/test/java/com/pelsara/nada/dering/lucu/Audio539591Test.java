/*
 * Drives the Audio539591 screen under Robolectric, with AppHost opening it from the launcher and
 * running the jobs and services it starts through run and until. Each test calls open(), acts
 * through rows, buttons, the options menu, long-press context menus or the seek bar, and then
 * checks views, the AudioService player, toasts, dialogs and started intents. A local HttpServer
 * answers stream status pages and downloads. savedList writes a playlist file before open(), so
 * the screen loads those entries in place of its usual three tracks.
 */
package com.pelsara.nada.dering.lucu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio539591's jobs, from the launcher, with AppHost as the host and a server on 127.0.0.1 for
 * stream status pages and downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio539591Test {
    /**
     * Resource path handed to PlaylistExpander whenever savedList builds a replacement list.
     */
    private static final String PLAYLIST = "Audio539591/playlist_981084_616434_539591";
    private AppHost host;
    private Application app;
    private HttpServer server;
    private ActivityController<Audio539591> controller;
    private Audio539591 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = host.app;
        // A null map drops any index registered under the screen's cache file name in this JVM, so
        // each test starts as a fresh process would.
        AudioCacheService.registerMap("Audio539591_cache.dat", null);
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
        // Clears the descriptor transform set by the bundled-track test, so later tests do not
        // resolve asset descriptors to the "asset@" names.
        DataSource.reset();
    }

    /** Opens Audio539591 from the launcher and lets its list load. */
    private void open() throws Exception {
        // The screen opens from the launcher entry at index 3. setup() runs it through create,
        // start and resume, and the following host.run lets the list load before anything reads
        // the rows.
        controller = host.open(3, Audio539591.class);
        screen = controller.setup().get();
        host.run();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, so this
        // works only for rows the layout has bound. That is all three rows in these tests.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        // A flag of 0 runs the item as a tap would. host.run then finishes the screen's reaction,
        // such as a service call or a toast, before the test checks anything.
        shadowOf(screen).getOptionsMenu().performIdentifierAction(id, 0);
        host.run();
    }

    private AudioService player() {
        return host.service(AudioService.class.getName());
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves the body under path; gives the count of requests. */
    private AtomicInteger serve(String path, int code, byte[] body) {
        AtomicInteger hits = new AtomicInteger();
        // Each handler counts every request it gets, failed ones included. This lets
        // failedLookupsShowWhatTheTrackHas check that a status page was fetched only once.
        server.createContext(path, exchange -> {
            hits.incrementAndGet();
            // For HttpServer a length of -1 means no body and 0 would mean chunked, so an empty
            // array such as the 404 page sends headers only.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return hits;
    }

    /** The screen's saved list, as its manager finds it: these tracks, saved just now. */
    private void savedList(String[] files, String[] titles, String[] types) throws Exception {
        // titles is passed twice, and the second copy sits where Audio539592Test passes
        // descriptions. Each saved entry's description therefore equals its title, which is why
        // "Lost" comes back as a description.
        Playlist list = new Playlist.PlaylistExpander(PLAYLIST, null)
                .expand(files, titles, titles, types).build();
        // The file name matches the one the screen's manager loads, so open() shows these entries.
        new Playlist.PlaylistLoader(list).save(app, "Audio539591_playlist.json");
    }

    /** The system's switch that lets the app modify system settings. */
    private void writeSettings(int mode) {
        // The mode applies to this process's uid and package. MODE_ERRORED makes the ringtone flow
        // ask for the settings screen, and MODE_ALLOWED lets it go on.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** Long-presses a row and picks the context-menu entry with this title. */
    private void contextMenu(int position, int title) throws Exception {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // Entries are matched by their shown text, so the menu's order does not matter. If no
        // entry matches, nothing is clicked and a later wait runs out.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(app.getString(title))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        // Lets whatever the picked entry starts, such as a lookup, download or share, run before
        // the caller checks.
        host.run();
    }

    /** Asks for the track info of a row and gives dialog 2 once it shows. */
    private Dialog trackInfo(int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it, so the last one goes.
        screen.removeDialog(Audio539591.DIALOG_TRACK_INFO_ID);
        // The context menu just used is an android.app.AlertDialog. The wait below checks for the
        // support AlertDialog type, so it skips that menu and any progress dialog and stops at the
        // info dialog.
        contextMenu(position, R.string.audio_context_menu_track_info);
        host.until("the track info", () -> ShadowDialog.getLatestDialog()
                instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a dialog section, or null when the section is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // The info dialog hides sections it has no data for, and null stands for those.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listShowsTheScreensTracks() throws Exception {
        open();
        assertEquals(app.getString(R.string.Audio539591_activity_title), screen.getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        // Index 1 is the second of the three bundled tracks.
        assertEquals("High Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tapOnARowPlaysItsTrack() throws Exception {
        open();
        row(1).performClick();
        host.run();
        assertEquals("High Tone B", player().getCurrentItem().title);
        assertEquals("High Tone B", text(R.id.track_title));
        // The total time is the host's fixed track length, formatted the same way the screen
        // formats it.
        assertEquals(TimeFormat.format(AppHost.TRACK_MS), text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
    }

    @Test
    public void controlsPauseResumeSkipAndSeek() throws Exception {
        open();
        row(0).performClick();
        host.run();
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.next);
        assertEquals("High Tone B", player().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("High Tone A", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser true makes the change count as a drag. The seek to 1500 ms shows as "0:01",
        // because 1500 ms holds one whole second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, player().getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        menu(R.id.repeat_mode_all);
        // Destroying the screen and then opening it again checks that shuffle and repeat come from
        // saved state and not from the old instance.
        controller.pause().stop().destroy();
        host.run();

        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Calling this refreshes the checked states from the restored modes before they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open();
        // Nothing has been played, so there is no current track to scroll to.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationWhileTheListIsBeingSavedShowsTheListAgain() throws Exception {
        open();
        row(1).performClick();
        host.run();
        // The old screen's save is still running when the new one is created.
        app.getSharedPreferences("com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.SAVING.name()).commit();
        screen = controller.recreate().get();
        host.run();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("High Tone B", text(R.id.track_title));
    }

    /** A lookup still running at a rotation starts again before the list is loaded again. */
    @Test
    public void trackInfoStillLoadingSurvivesRotation() throws Exception {
        open();
        // A paused executor keeps the AsyncTask lookup queued, so it is still pending when the
        // screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        contextMenu(0, R.string.audio_context_menu_track_info);
        screen = controller.recreate().get();
        // Android reopens the saved progress dialog; Robolectric's showDialog keeps none to reopen.
        screen.showDialog(Audio539591.DIALOG_GETTING_TRACK_INFO_ID);
        host.until("the track info", () -> ShadowDialog.getLatestDialog()
                instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("High Tone A", shown(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void trackInfoShowsTheStreamStatusFromItsServer() throws Exception {
        // The listener line is expected to hold 12 and 9 from this page, and the trailing "Band -
        // Song" to follow the title after a blank line. The status page is asked for on the same
        // host as the "/live" stream.
        serve("/7.html", 200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes("UTF-8"));
        savedList(new String[] {url("/live")}, new String[] {"Radio"}, new String[] {"stream"});
        open();
        Dialog info = trackInfo(0);
        assertEquals("Radio\n\nBand - Song", shown(info, R.id.title_text));
        assertTrue(shown(info, R.id.shoutcast_text).contains(
                app.getString(R.string.metadata_current_listeners, 12, 9)));
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        // The host's part: the retriever knows a bundled track by its place in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String source = "asset@" + app.getAssets().openFd("Audio539591/tone_a.ogg").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        open();
        Dialog info = trackInfo(0);
        assertEquals("High Tone A", shown(info, R.id.title_text));
        assertEquals("Sox", shown(info, R.id.artist_text));
        // No album tag was added, so that section stays hidden.
        assertNull(shown(info, R.id.album_text));
        assertEquals("2026", shown(info, R.id.year_text));
        assertEquals("A short plain tone", shown(info, R.id.description_text));
    }

    @Test
    public void failedLookupsShowWhatTheTrackHas() throws Exception {
        // A 404 with an empty body makes the stream's status lookup fail.
        AtomicInteger pages = serve("/7.html", 404, new byte[0]);
        savedList(new String[] {url("/live"), "missing.ogg"}, new String[] {"Radio", "Lost"},
                new String[] {"stream", "asset"});
        open();
        assertEquals("Radio", shown(trackInfo(0), R.id.title_text));
        // A stream whose status page failed is not looked up again.
        assertNull(shown(trackInfo(0), R.id.shoutcast_text));
        assertEquals(1, pages.get());
        // "missing.ogg" is not in the assets, so only the saved fields are left, and the
        // description is the title again.
        assertEquals("Lost", shown(trackInfo(1), R.id.description_text));
    }

    @Test
    public void setAsRingtoneAsksForTheSettingsThenMakesTheTrackTheDefault() throws Exception {
        SetRingtoneServiceTest.MediaStoreStandIn.rows.clear();
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED); // the user allows it there
        // Delivering RESULT_OK after permission is allowed makes the screen finish setting the
        // ringtone.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.until("the ringtone",
                () -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        assertEquals("High Tone A", SetRingtoneServiceTest.MediaStoreStandIn.rows.get(0)
                .getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        open();
        contextMenu(1, R.string.audio_context_menu_share);
        // The shared text uses the long-pressed row's title, even though nothing is playing.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.listening_to, "High Tone B"),
                send.getStringExtra(Intent.EXTRA_TEXT));
        row(2).performClick();
        host.run();
        // Sharing from the menu takes the playing track, here the third row.
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, "Sharp Tone C"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainWithProgressAndAReturnLoadsIt() throws Exception {
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // This is called directly, without host.run, so the action view can be seen expanded while
        // the refresh is still running.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.run();
        assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(3, list().getAdapter().getItemCount());
        controller.pause().stop();
        host.run();
        // Restarting after stop must ask the manager to load the list again through its LOAD
        // action.
        controller.restart();
        assertEquals("com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.action.LOAD",
                shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void stopEndsPlayback() throws Exception {
        open();
        row(0).performClick();
        host.run();
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // After a stop the title view is emptied, not left at the last track.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void downloadAndDeleteACachedTrack() throws Exception {
        // 4000 zero bytes, so the file length alone shows the whole body arrived.
        serve("/song.ogg", 200, new byte[4000]);
        savedList(new String[] {url("/song.ogg")}, new String[] {"Song"}, new String[] {"file"});
        open();
        contextMenu(0, R.string.cache_action_download);
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        host.until("the download", () -> cache.isCached(url("/song.ogg")));
        // The cached file's path is built from the item's file name, the same way the service
        // builds it.
        File file = new File(cache.getCachePath(cache.getItem(url("/song.ogg")).fileName));
        assertEquals(4000, file.length());
        // A further run lets the row redraw its cache state after the download ends.
        host.run();
        assertEquals("Downloaded",
                ((TextView) row(0).findViewById(R.id.row_cache_state)).getText().toString());
        contextMenu(0, R.string.cache_action_delete);
        // The delete happens off the test thread, so the test waits for the file to disappear.
        host.until("the deletion", () -> !file.exists());
    }
}
