package com.pelsara.nada.dering.lucu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio539588's jobs from the app's start. The test plays the host: it runs the services the app
 * starts and binds, describes the media to ShadowMediaPlayer and the tags to
 * ShadowMediaMetadataRetriever, and serves remote tracks and status pages on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio539588Test {
    private static final String P = "com.pelsara.nada.dering.lucu.";
    private static final String LIST_ID = "Audio539588/playlist_981084_616434_539588";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    private HttpServer server;
    private ActivityController<Audio539588> controller;
    private Audio539588 screen;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio539588_cache.dat", null);
        Audio539588_PlaylistManager.setCachedPlaylist(null);
        player = service(AudioService.class);
        bindable(new Intent(P + "audio.action.START", null, app, AudioService.class), player);
        bindable(new Intent(app, AudioCacheService.class), service(AudioCacheService.class));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
                    ? "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes("UTF-8")
                    : new byte[3000];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        server.stop(0);
        DataSource.reset();
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
    }

    private void bindable(Intent intent, Service service) {
        binds.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Runs the services the app started, and the main looper, until done. */
    private void pump(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500; i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (binds.contains(new Intent.FilterComparison(intent))) {
                    continue; // a bind, which Robolectric also lists as a start
                }
                Class<? extends Service> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                services.get(type).withIntent(intent).startCommand(0, i + 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Launcher → the second screen, until its list shows the given number of rows. */
    private void open(int rows) throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView screens = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(screens).performItemClick(1);
        controller = Robolectric.buildActivity(Audio539588.class, shadowOf(main).getNextStartedActivity()).setup();
        screen = controller.get();
        pump(() -> recycler().getChildCount() == rows);
    }

    /** The list as the manager saved it, with remote tracks after the bundled one. */
    private String saveList(String type, String title) throws Exception {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.ogg";
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(LIST_ID, null).expand(
                new String[] {"tone_a.ogg", uri}, new String[] {"Bright Tone A", title},
                new String[] {"", "Remote"}, new String[] {"asset", type}).build())
                .save(app, "Audio539588_playlist.json");
        return uri;
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        return recycler().getChildAt(index);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        pump(() -> true);
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        pump(() -> true);
    }

    /** Long-presses the row and picks the context menu item of the group (the action). */
    private void pick(int row, int group) throws Exception {
        row(row).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getGroupId() == group) {
                shadowOf(items).performItemClick(i);
                pump(() -> true);
                return;
            }
        }
        fail("no context menu item for group " + group);
    }

    /** The track info dialog (2) once the lookup has filled it. */
    private View trackInfo() throws Exception {
        pump(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    private void play(int row) throws Exception {
        row(row).performClick();
        pump(() -> player.isPlaying());
    }

    @Test
    public void listShowsTheScreensTracks() throws Exception {
        open(3);
        assertEquals("Bright Tone B", ((TextView) row(1).findViewById(R.id.row_title)).getText());
    }

    @Test
    public void tapPlaysTheTrack() throws Exception {
        open(3);
        play(2);
        assertEquals("Clear Tone C", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", text(R.id.time_total));
    }

    @Test
    public void controlsPauseResumeSkipSeekAndStop() throws Exception {
        open(3);
        play(0);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        assertEquals("Bright Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Bright Tone A", text(R.id.track_title));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        pump(() -> player.getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        open(3);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        open(3);
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open(3);
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationRestoresTheScreen() throws Exception {
        open(3);
        play(1);
        pick(2, 6);
        trackInfo();
        controller.recreate();
        screen = controller.get();
        pump(() -> recycler().getChildCount() == 3);
        assertEquals("Bright Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Clear Tone C", ((TextView) trackInfo().findViewById(R.id.title_text)).getText());
    }

    @Test
    public void trackInfoOfAStreamComesFromItsStatusPage() throws Exception {
        saveList("stream", "Radio");
        open(2);
        pick(1, 6);
        View info = trackInfo();
        assertEquals("Radio\n\nBand - Song", ((TextView) info.findViewById(R.id.title_text)).getText());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .startsWith(app.getString(R.string.metadata_status_online)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = app.getAssets().openFd("Audio539588/tone_a.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        open(3);
        pick(0, 6);
        View info = trackInfo();
        assertEquals("Bright Tone A", ((TextView) info.findViewById(R.id.title_text)).getText());
        assertEquals("Artist", ((TextView) info.findViewById(R.id.artist_text)).getText());
        assertEquals("2001", ((TextView) info.findViewById(R.id.year_text)).getText());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemsOwnText() throws Exception {
        saveList("asset", "Lost tone");
        open(2);
        pick(1, 6);
        View info = trackInfo();
        assertEquals("Lost tone", ((TextView) info.findViewById(R.id.title_text)).getText());
        assertEquals("Remote", ((TextView) info.findViewById(R.id.description_text)).getText());
    }

    @Test
    public void setAsRingtoneMakesTheTrackTheDefault() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(3);
        pick(1, 1);
        pump(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "tone_b.ogg").exists());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        open(3);
        pick(1, 4);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Bright Tone B", sent.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.share);
        sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Bright Tone A", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        open(3);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        pump(() -> !refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio539588_PlaylistManager.readStatus(screen));
        assertEquals(3, recycler().getChildCount());
    }

    @Test
    public void cacheActionsDownloadAndDeleteTheTrack() throws Exception {
        String uri = saveList("file", "Remote tone");
        open(2);
        AudioCacheService cache = service(AudioCacheService.class);
        pick(1, 12);
        pump(() -> cache.isCached(uri));
        File file = new File(cache.getCachePath(cache.getItem(uri).fileName));
        assertEquals(3000, file.length());
        pick(1, 19);
        pump(() -> !file.exists());
        assertFalse(cache.getItem(uri).pinned);
    }
}
