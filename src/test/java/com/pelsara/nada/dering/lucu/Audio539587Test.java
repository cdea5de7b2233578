/*
 * Drives the Audio539587 screen from the app's launcher under Robolectric, checking what a user
 * sees and what AudioService ends up doing. Each test gets a fresh AppHost, which clears static
 * receivers and cache maps and runs the services the screen starts, plus a local HTTP server that
 * serves a stream status page at /7.html and a 4000-byte track everywhere else. Every helper that
 * acts on the screen (click, select, choose, ok) follows up with host.run(), and waits for
 * background work go through host.until(), so assertions see the settled state. Some tests first
 * stage a saved playlist whose first item points at the server. tearDown destroys the services and
 * stops the server so the next test starts clean.
 */
package com.pelsara.nada.dering.lucu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** Audio539587's jobs, run from the app's start: the launcher opens the screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio539587Test {
    /**
     * Expected icon tints: WHITE while shuffle or repeat is on, GREY while off, compared as SRC_IN
     * colour filters in tinted().
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int GREY = 0xFF9E9E9E;

    private AppHost host;
    private HttpServer server;
    /**
     * Kept so tests can recreate the screen or pause, stop and restart it; activity must be read
     * from it again after a recreate.
     */
    private ActivityController<Audio539587> screen;
    private Audio539587 activity;

    @Before
    public void setUp() throws Exception {
        // A new host each time forgets LocalBroadcastManager receivers and the static cache maps
        // that earlier tests left behind.
        host = new AppHost();
        // The status body is a comma list that the stream test reads back as 12 listeners, peak
        // 40, max 100, 9 unique, 128 kbps and the song Live Song; any other path returns 4000 zero
        // bytes as a track.
        server = AppHost.serve("<body>12,1,40,100,9,128,Live Song</body>", 4000);
    }

    @After
    public void tearDown() {
        // The services are destroyed before the server stops, and stop(0) does not wait for open
        // exchanges.
        host.close();
        server.stop(0);
    }

    /** Opens the first screen from the launcher, as a user does, and waits for its list. */
    private void open() {
        // setup() creates, starts and resumes the screen; the list then loads in the background,
        // so the wait ends only once three rows are laid out, from the staged playlist or the
        // bundled one.
        screen = host.open(0, Audio539587.class).setup();
        activity = screen.get();
        host.until("the track list", () -> rows().getChildCount() == 3);
    }

    /** A list saved by an earlier run, which the screen loads at its start: remote tracks. */
    private String stage(String type) throws Exception {
        // The server was bound to port 0, so the real port has to be read from its address to
        // build the item's URL.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.ogg";
        // Parallel arrays of url, title, description and type: only the first item is remote and
        // takes the type under test ("stream" or "file"); the other two are bundled assets with
        // empty descriptions.
        Playlist saved = new Playlist.PlaylistExpander("Audio539587/playlist_981084_616434_539587", null)
                .expand(new String[] {url, "tone_b.ogg", "tone_c.ogg"},
                        new String[] {"Remote Tone", "Low Tone B", "Soft Tone C"},
                        new String[] {"From the net", "", ""}, new String[] {type, "asset", "asset"})
                .build();
        // Saved under the file name the screen loads at start, so row 0 becomes "Remote Tone"
        // instead of the bundled "Low Tone A".
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio539587_playlist.json");
        return url;
    }

    private RecyclerView rows() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out; open() waits
        // for all three rows, so positions 0 to 2 are safe here.
        return rows().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        // Searching from the decor view finds ids anywhere in the window, such as the player
        // controls, and not only inside the list.
        return text(activity.getWindow().getDecorView(), id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Running the host right after the click lets any service the click started handle its
        // intent before the test asserts.
        host.run();
    }

    private void select(int menuId) {
        // The handler gets a RoboMenuItem that carries only the id, so this works only if the
        // screen dispatches on getItemId().
        activity.onOptionsItemSelected(new RoboMenuItem(menuId));
        host.run();
    }

    /** The row's context menu, as a long press builds it. */
    private ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // This builds the menu the same way a long press does: the row's createContextMenu fills
        // the builder in the order the screen adds its items.
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(ContextMenuBuilder menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * Items are picked by group id. In these tests, group 6 opens track info, 2 sets the
     * notification sound, 3 sets the alarm sound, 11 and 12 start a download, and 19 deletes a
     * cached track.
     */
    private void choose(int position, int group) {
        ContextMenuBuilder menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The first item in the group is used, and the screen must report that it handled
                // it; a missing group fails with the groups that were present.
                assertTrue(activity.onContextItemSelected(item));
                host.run();
                return;
            }
        }
        throw new AssertionError("no group " + group + " in " + groups(menu));
    }

    private boolean shows(int id) {
        View view = activity.findViewById(id);
        // A view that is not in the current layout counts as not shown, the same as one that is
        // hidden.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private AudioService service() {
        // This takes the instance from the host, which is the same object the host delivers start
        // intents to, so the screen's commands show up in its state.
        return host.service(AudioService.class.getName());
    }

    private Dialog trackInfo() {
        // Waits because the lookup runs in the background. Only a showing AlertDialog counts, so
        // another kind of dialog on top in the meantime does not end the wait.
        host.until("the track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Presses OK in the dialog on top. */
    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    /**
     * Closes the track info. Robolectric's showDialog prepares a managed dialog only when it
     * creates it (Android prepares it at every show), so the closed one is dropped for the next.
     */
    private void closeTrackInfo() {
        ok();
        // 2 is the id that showDialog uses for the track-info dialog.
        activity.removeDialog(2);
    }

    private boolean tinted(int id, int color) {
        // PorterDuffColorFilter equality compares both the colour and the mode, so the icon must
        // be tinted with exactly this colour in SRC_IN mode.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                .equals(((ImageView) activity.findViewById(id)).getColorFilter());
    }

    @Test
    public void theLauncherOpensTheScreenWhichListsItsTracks() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView screens = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The launcher lists five screens, and this one is at position 0, which is the position
        // open() taps.
        assertEquals(5, screens.getAdapter().getCount());
        assertEquals("Ringtones 1", screens.getAdapter().getItem(0));
        open();
        assertEquals("Low Tone A", text(row(0), R.id.row_title));
        assertEquals("Soft Tone C", text(row(2), R.id.row_title));
        assertEquals("Ringtones 1", activity.getTitle().toString());
        // Up leads back to the start.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Choosing Up must both start MainActivity and finish this screen.
        select(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowTheService() {
        open();
        row(1).performClick();
        // The tap starts AudioService with a PLAY intent, and host.run() delivers it before the
        // state checks.
        host.run();
        assertTrue(service().isPlaying());
        assertEquals("Low Tone B", text(R.id.track_title));
        // Every source reports TRACK_MS, which is 65000 ms: 65 s, or one minute and five seconds.
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(AppHost.TRACK_MS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        // Only the row of the playing track shows the current mark; the others stay invisible so
        // that the layout does not shift.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_current_mark).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_current_mark).getVisibility());
        // Advancing the main clock two seconds lets playback move to 2000 ms and lets the screen's
        // periodic update redraw the elapsed time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void theControlsPauseSkipSeekAndStop() {
        open();
        // Play with no track chosen starts the first item in the list.
        click(R.id.play);
        assertEquals("Low Tone A", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shows(R.id.play));
        click(R.id.play);
        assertTrue(service().isPlaying());
        click(R.id.next);
        assertEquals("Low Tone B", text(R.id.track_title));
        // From B, next goes to C and prev goes back, so the title lands on B again.
        click(R.id.next);
        click(R.id.prev);
        assertEquals("Low Tone B", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, and 30000
        // ms must reach the service's position and the elapsed label.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, service().getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        click(R.id.stop);
        assertTrue(service().isStopped());
        assertTrue(shows(R.id.play));
        // After stop, the title is cleared and the play button comes back.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() {
        open();
        // Shuffle starts off, so its indicator is grey until it is tapped.
        assertTrue(tinted(R.id.indicator_shuffle, GREY));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(tinted(R.id.indicator_shuffle, WHITE));
        // One tap on the repeat indicator, starting from off, gives ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // These menu choices end with repeat set to all tracks and shuffle on; turning shuffle off
        // and on again checks both menu items.
        select(R.id.repeat_mode_all);
        select(R.id.shuffle_mode_off);
        select(R.id.shuffle_mode_on);
        // Destroying the screen and opening it again from the launcher checks that both modes were
        // saved, not just held in memory.
        screen.pause().stop().destroy();
        host.run();

        open();
        assertTrue(tinted(R.id.indicator_shuffle, WHITE));
        assertTrue(tinted(R.id.indicator_repeat, WHITE));
        // Repeat all is shown with the plain repeat icon, tinted white.
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(
                ((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // A tap while repeat is set to all turns it off.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertTrue(tinted(R.id.indicator_repeat, GREY));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        open();
        // Nothing has been played yet, so the menu action has no track to scroll to.
        select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theScreenIsRestoredAfterRotation() {
        open();
        // Track B plays while track info is opened for row 0, so the test can check that the
        // player state and the dialog come back independently.
        row(1).performClick();
        host.run();
        choose(0, 6);
        trackInfo();
        // After recreate the activity is a new instance; the list loads again, the controls follow
        // the service, and the dialog is reshown with row 0's title.
        screen.recreate();
        activity = screen.get();
        host.until("the track list", () -> rows().getChildCount() == 3);
        assertEquals("Low Tone B", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
        assertEquals("Low Tone A", text(trackInfo().getWindow().getDecorView(), R.id.title_text));
    }

    /** A lookup still running at a rotation, before the list is loaded again, ends in a toast. */
    @Test
    public void trackInfoStillLoadingAtARotationEndsWithoutACrash() {
        open();
        // A paused executor keeps AsyncTasks queued without running them, so the lookup is still
        // pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        choose(0, 6);
        screen.recreate();
        activity = screen.get();
        // Android reopens the saved progress dialog; Robolectric's showDialog keeps none to reopen.
        activity.showDialog(3);
        host.run();
        // After dialog 3 is reopened and the looper runs, the expected result is the
        // failed-track-info toast, not a crash.
        assertEquals(activity.getString(R.string.error_failed_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheBundledTrackAndTheStreamStatus() throws Exception {
        // With type "stream", the remote row is looked up through the server's status page.
        String url = stage("stream");
        // The host's part: the retriever knows a bundled track by its place in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key must match the transform: "asset@" followed by the start offset of tone_b.ogg in
        // the package, so only that track gets the artist Sox.
        ShadowMediaMetadataRetriever.addMetadata("asset@" + host.app.getAssets()
                .openFd("Audio539587/tone_b.ogg").getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        open();
        choose(1, 6);
        View info = trackInfo().getWindow().getDecorView();
        assertEquals("Low Tone B", text(info, R.id.title_text));
        assertEquals("Sox", text(info, R.id.artist_text));
        // tone_b has no album tag, so the album heading is hidden; being an asset, it also shows
        // no stream status.
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo();
        choose(0, 6);
        info = trackInfo().getWindow().getDecorView();
        String nl = System.getProperty("line.separator");
        // The status page's song title is added to the item's title after a blank line, using the
        // platform line separator.
        assertEquals("Remote Tone" + nl + nl + "Live Song", text(info, R.id.title_text));
        // Each line comes from a field of the status body set up in setUp.
        assertEquals("Status: online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("From the net", text(info, R.id.description_text));

        // A server without a status page: the item's own title and description.
        closeTrackInfo();
        // With no context left, every request, /7.html included, gets a 404 from the server.
        server.removeContext("/");
        choose(0, 6);
        info = trackInfo().getWindow().getDecorView();
        assertEquals("Remote Tone", text(info, R.id.title_text));
        // The stream heading is hidden along with the status.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void setsANotificationSoundAfterTheUserAllowsItAndRefusesWhatTheCodeRefuses() throws Exception {
        stage("stream");
        // The provider is registered under the "media" authority, so the screen's MediaStore
        // writes go to it.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, "media");
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Starting with WRITE_SETTINGS refused and storage permission denied forces both grant
        // steps, in order.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        open();
        // Group 2 on row 1 sets the bundled tone B as the notification sound; the confirm dialog
        // comes first.
        choose(1, 2);
        // Writing settings is not allowed yet: the confirm dialog leads to the system screen.
        ok();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The settings result is delivered only after the op is allowed, as if the user had
        // allowed it on that screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission, which the user grants.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Robolectric does not deliver permission results itself, so the grant is handed to the
        // screen directly.
        activity.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The copy and the settings write happen in the background, so this waits until a default
        // notification sound is recorded.
        host.until("the default notification sound",
                () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
        // The asset is copied into the public Notifications folder under its own file name.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_NOTIFICATIONS), "tone_b.ogg").exists());

        choose(0, 3);
        // Row 0 is a stream, which the code refuses as an alarm sound.
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // With storage unmounted, even a bundled track cannot be set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(2, 3);
        assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        row(1).performClick();
        host.run();
        select(R.id.share);
        // The share is an ACTION_SEND whose text names the playing track.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Low Tone B", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainWithItsProgressAndAReturnLoadsTheSavedList() {
        open();
        // This calls the handler without host.run(), so the progress indicator can be seen before
        // the refresh service has run.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(shows(R.id.refresh_progress));
        host.run();
        assertFalse(shows(R.id.refresh_progress));
        // After the run, the expanded list has been saved and the indicator is gone.
        assertEquals(PlaylistStatus.SAVED, Audio539587_PlaylistManager.readStatus(activity));
        screen.pause().stop();
        host.run();
        screen.restart().start().resume();
        // Only a peek: the LOAD intent stays queued for host.until() to run, and the screen must
        // have asked for it on its return.
        Intent load = shadowOf(host.app).peekNextStartedService();
        assertEquals("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.action.LOAD", load.getAction());
        host.until("the loaded list", () -> rows().getChildCount() == 3);
    }

    @Test
    public void stopInTheMenuStopsPlaying() {
        open();
        row(0).performClick();
        host.run();
        select(R.id.stop);
        assertTrue(service().isStopped());
        assertTrue(shows(R.id.play));
    }

    @Test
    public void cacheActionsFollowTheTracksCacheState() throws Exception {
        // Type "file" makes the remote row downloadable, which gives it the cache actions.
        String url = stage("file");
        List<DataSource> played = new ArrayList<>();
        // The provider records each source that is played while keeping the same duration, so the
        // test can see which file played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MS, 0);
        });
        open();
        // The remote row offers groups 11 and 12 on top of the four actions that every row has; a
        // bundled asset offers only those four.
        assertEquals(Arrays.asList(6, 1, 2, 3, 11, 12), groups(contextMenu(0)));
        assertEquals(Arrays.asList(6, 1, 2, 3), groups(contextMenu(1)));
        // Group 11 both downloads the track and then plays it.
        choose(0, 11);
        host.until("the download", () -> text(row(0), R.id.row_cache_state).equals("Downloaded"));
        host.until("the track to play", () -> service().isPlaying());
        assertEquals("Remote Tone", text(R.id.track_title));
        // Once the track is cached, groups 11 and 12 give way to 14 and 19.
        assertEquals(Arrays.asList(6, 1, 2, 3, 14, 19), groups(contextMenu(0)));

        // The downloaded track plays from its cached file, so a return to the screen marks it Playing.
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        // The last source played is the cached file's path, not the URL.
        assertEquals(DataSource.toDataSource(cache.getPath(url)), played.get(played.size() - 1));
        screen.pause().stop();
        host.run();
        screen.restart().start().resume();
        // Returning to the screen syncs the cache state, so the row that is playing from cache
        // reads Playing.
        host.until("the cache sync", () -> text(row(0), R.id.row_cache_state).equals("Playing"));
        choose(0, 19);
        // Group 19 deletes the cached file; the row goes back to Ready and to the download
        // actions.
        host.until("the deletion", () -> text(row(0), R.id.row_cache_state).equals("Ready"));
        assertEquals(Arrays.asList(6, 1, 2, 3, 11, 12), groups(contextMenu(0)));

        // A download whose file is gone when the screen comes back is no longer offered as cached.
        select(R.id.stop);
        choose(0, 12);
        host.until("the download", () -> text(row(0), R.id.row_cache_state).equals("Downloaded"));
        // The file is deleted outside the app, so the cache still records it as downloaded.
        assertTrue(new File(cache.getPath(url)).delete());
        screen.pause().stop();
        host.run();
        screen.restart().start().resume();
        // On its return, the screen checks the file and offers the download again instead of the
        // deletion.
        host.until("the cache check", () -> groups(contextMenu(0)).contains(11));
        assertFalse(groups(contextMenu(0)).contains(19));
    }
}
