/*
 * Drives the Audio539588 screen under Robolectric, opened from the launcher through AppHost. It
 * checks the track list, playback controls, stored shuffle and repeat modes, the track-info
 * dialog, ringtone setting, sharing, refresh and cache actions. Each setUp builds a fresh host,
 * registers the cache map, takes the AudioService that assertions read, and starts a local server
 * for remote items; tearDown closes all three. Helpers fire a click, options item or context
 * action, then call host.run or host.until so queued work settles before views or the player are
 * read. Tests that need remote rows first save a playlist, which the screen then shows in place of
 * its three bundled rows.
 */
package com.pelsara.nada.dering.lucu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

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
 * Audio539588's jobs, run from the app's start: the launcher opens the screen. The host (AppHost)
 * runs the services; the test describes the tags to ShadowMediaMetadataRetriever and serves remote
 * tracks and a stream's status page on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio539588Test {
    /**
     * Built anew in each setUp and closed in tearDown; its app, service lookup, open, run and
     * until helpers are used by every test.
     */
    private AppHost host;
    private HttpServer server;
    private ActivityController<Audio539588> controller;
    private Audio539588 screen;
    /**
     * Taken from the host once per test, so tests can check playback state on the service itself
     * as well as through the screen's views.
     */
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Registered before any service lookup or screen opens, so cache lookups in these tests go
        // through this screen's map file.
        AudioCacheService.registerMap("Audio539588_cache.dat", null);
        player = host.service(AudioService.class.getName());
        // The page's last comma field, "Band - Song", is what the stream track-info test expects
        // after the stream's title, and 3000 matches the file length the download test checks.
        server = AppHost.serve("<html><body>12,1,40,100,9,128,Band - Song</body></html>", 3000);
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
        // Clears the descriptor transform and the data sources a tag test registers, so they do
        // not carry into the next test.
        DataSource.reset();
    }

    /** Launcher → the second screen, until its list shows the given number of rows. */
    private void open(int rows) throws Exception {
        // setup() takes the activity through create, start and resume; the list fills after that,
        // so host.until waits for the expected row count.
        controller = host.open(1, Audio539588.class).setup();
        screen = controller.get();
        host.until("the track list", () -> recycler().getChildCount() == rows);
    }

    /** The list as the manager saved it, with remote tracks after the bundled one. */
    private String saveList(String type, String title) throws Exception {
        // The remote item points at this test's server on its assigned port; the URI is returned
        // so cache tests can look the item up by it.
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.ogg";
        // The parallel arrays give each item's location, title, description and type: a bundled
        // asset first, then the caller's remote item, whose description "Remote" the asset-failure
        // test reads back.
        Playlist saved = new Playlist.PlaylistExpander("Audio539588/playlist_981084_616434_539588", null)
                .expand(new String[] {"tone_a.ogg", uri}, new String[] {"Bright Tone A", title},
                        new String[] {"", "Remote"}, new String[] {"asset", type})
                .build();
        // Saved under this file name in the app, which is why the next open shows two rows instead
        // of three.
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio539588_playlist.json");
        return uri;
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        return recycler().getChildAt(index);
    }

    private String cacheState(int row) {
        // Reads the row's cache-state label, which the cache test polls for "Downloaded" and
        // "Ready".
        return ((TextView) row(row).findViewById(R.id.row_cache_state)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        // host.run drains whatever the click posted before the caller asserts.
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        // Dispatches through the shadow's options-menu path as a user tap would, then drains
        // posted work.
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** Long-presses the row and picks the context menu item of the group (the action). */
    private void pick(int row, int group) throws Exception {
        // The long press shows the context menu as an AlertDialog list; the first item whose group
        // id matches is clicked, so tests pick an action by group whatever the item order.
        row(row).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getGroupId() == group) {
                shadowOf(items).performItemClick(i);
                host.run();
                return;
            }
        }
        // Reached when the menu has no item of that group, so a missing action fails with its
        // group id.
        throw new AssertionError("no context menu item for group " + group);
    }

    /** The track info dialog (2) once the lookup has filled it. */
    private View trackInfo() throws Exception {
        // Waits for a support-library AlertDialog, which tells the info dialog apart from the
        // long-press menu, a framework AlertDialog.
        host.until("the track info",
                () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Returns the dialog's scroll view so callers look the info fields up under it.
        return dialog.findViewById(R.id.scrollview);
    }

    private void play(int row) throws Exception {
        row(row).performClick();
        // Playback starts after the tap's work runs, so this waits until the service reports
        // playing.
        host.until("playing", () -> player.isPlaying());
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
        // The total time for this bundled track is shown as minutes and zero-padded seconds.
        assertEquals("1:05", text(R.id.time_total));
    }

    /** As the player's notification asks: the named track plays, since the player is stopped. */
    @Test
    public void aLaunchNamingATrackPlaysItWhileThePlayerIsStopped() throws Exception {
        // Built directly rather than through the launcher so the intent can carry AutoPlayTrack;
        // position 2 is the "Clear Tone C" row.
        controller = Robolectric.buildActivity(Audio539588.class,
                new Intent(host.app, Audio539588.class).putExtra("AutoPlayTrack", 2)).setup();
        screen = controller.get();
        host.until("playing", () -> player.isPlaying());
        assertEquals("Clear Tone C", text(R.id.track_title));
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
        // Calls the listener as a user drag would, with fromUser true; 30000 ms is expected back
        // from the player and shown as "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(player.isStopped());
        // After stop the title view is emptied rather than keeping the last track.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        open(3);
        click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The indicator set repeat to the current song; the menu then switches it to all before
        // the restart.
        menu(R.id.repeat_mode_all);
        // Destroying and opening a new instance shows the modes were stored beyond the activity;
        // the new menu's checked items reflect what it read back.
        controller.pause().stop().destroy();
        open(3);
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        open(3);
        // Nothing has played yet, so the screen has no current track and only shows the toast.
        menu(R.id.goto_current_track);
        assertEquals(host.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationRestoresTheScreen() throws Exception {
        open(3);
        play(1);
        // Plays row 1 but opens info for row 2, so after recreate the restored playing title and
        // the restored dialog title can be told apart.
        pick(2, 6);
        trackInfo();
        // recreate saves and restores instance state; the new activity reloads its list before its
        // rows can be counted.
        controller.recreate();
        screen = controller.get();
        host.until("the track list", () -> recycler().getChildCount() == 3);
        assertEquals("Bright Tone B", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Clear Tone C", ((TextView) trackInfo().findViewById(R.id.title_text)).getText());
    }

    /** A lookup still running at a rotation starts again before the list is loaded again. */
    @Test
    public void trackInfoStillLoadingSurvivesRotation() throws Exception {
        open(3);
        // A paused executor keeps the info lookup's AsyncTask from running, so it is still pending
        // when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        pick(0, 6);
        screen = controller.recreate().get();
        // Android reopens the saved progress dialog; Robolectric's showDialog keeps none to reopen.
        screen.showDialog(3);
        // trackInfo waits on queued work, so the restarted lookup completes and fills the dialog
        // for row 0.
        assertEquals("Bright Tone A", ((TextView) trackInfo().findViewById(R.id.title_text)).getText());
    }

    @Test
    public void trackInfoOfAStreamComesFromItsStatusPage() throws Exception {
        // Row 1 becomes a stream, so its lookup reads the server's status page.
        saveList("stream", "Radio");
        open(2);
        pick(1, 6);
        View info = trackInfo();
        // The title joins the item's title and the page's song field with a blank line between,
        // and the artist field stays hidden.
        assertEquals("Radio\n\nBand - Song", ((TextView) info.findViewById(R.id.title_text)).getText());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .startsWith(host.app.getString(R.string.metadata_status_online)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        // Maps descriptor-based sources to "asset@offset", so the source built below for the
        // bundled file equals the one made when the same asset is opened, and the shadow answers
        // with the tags registered for it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio539588/tone_a.ogg");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        open(3);
        pick(0, 6);
        View info = trackInfo();
        assertEquals("Bright Tone A", ((TextView) info.findViewById(R.id.title_text)).getText());
        assertEquals("Artist", ((TextView) info.findViewById(R.id.artist_text)).getText());
        assertEquals("2001", ((TextView) info.findViewById(R.id.year_text)).getText());
        // No album tag was registered, so its field is hidden rather than shown blank.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemsOwnText() throws Exception {
        // An asset entry whose location is an http URI cannot be opened from assets, so the dialog
        // falls back to the item's own title and description.
        saveList("asset", "Lost tone");
        open(2);
        pick(1, 6);
        View info = trackInfo();
        assertEquals("Lost tone", ((TextView) info.findViewById(R.id.title_text)).getText());
        assertEquals("Remote", ((TextView) info.findViewById(R.id.description_text)).getText());
    }

    @Test
    public void setAsRingtoneAsksForWhatTheCodeNeedsThenMakesTheTrackTheDefault() throws Exception {
        // Installs the media store provider under the "media" authority so the ringtone can be
        // inserted.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, "media");
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings is errored and storage denied, so both permission steps run, in that
        // order.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(3);
        // Group 1 on row 1 ("Bright Tone B") is the ringtone action; a confirm dialog comes first.
        pick(1, 1);
        // The user allows writing settings on the system screen, then grants the storage permission.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The confirm starts the system write-settings screen for a result; the mode is allowed
        // before the result returns, so the screen's recheck passes.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Next the storage permission is requested with code 1; the test grants it and delivers
        // the result itself.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Success shows as a default ringtone URI plus a copy of tone_b.ogg in the public
        // ringtones folder.
        host.until("the default ringtone",
                () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE) != null);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "tone_b.ogg").exists());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        open(3);
        pick(1, 4);
        // The row 1 share sends that row's title; the options-menu share that follows sends
        // "Bright Tone A".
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
        // Called directly so this same MenuItem can be checked: its action view is expanded while
        // refresh runs and collapsed once host.run finishes, leaving the status SAVED.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio539588_PlaylistManager.readStatus(screen));
        // On return the screen loads the list it saved.
        controller.pause().stop();
        host.run();
        controller.restart().start().resume();
        assertEquals("com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.action.LOAD",
                shadowOf(host.app).peekNextStartedService().getAction());
        host.until("the loaded list", () -> recycler().getChildCount() == 3);
    }

    @Test
    public void cacheActionsDownloadAndDeleteAndTheSyncNoticesAFileGone() throws Exception {
        String uri = saveList("file", "Remote tone");
        open(2);
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        // Group 12 downloads row 1's file and group 19 deletes it; each is awaited through the
        // row's cache label.
        pick(1, 12);
        host.until("the download", () -> cacheState(1).equals("Downloaded"));
        File file = new File(cache.getPath(uri));
        // 3000 is the body size the setUp server sends.
        assertEquals(3000, file.length());
        pick(1, 19);
        host.until("the deletion", () -> cacheState(1).equals("Ready"));
        assertFalse(file.exists());

        // The screen's cache sync, when it comes back, marks a download whose file is gone.
        pick(1, 12);
        host.until("the download", () -> cacheState(1).equals("Downloaded"));
        // The file is removed outside the cache, then the screen is stopped and restarted; its
        // sync must clear the item's pinned flag.
        assertTrue(file.delete());
        controller.pause().stop();
        host.run();
        controller.restart().start().resume();
        host.until("the cache sync", () -> !cache.getItem(uri).pinned);
    }
}
