/*
 * Robolectric tests that drive AudioService through start-command intents and record each local
 * broadcast it sends as an "action suffix:value" string. setUp makes every media source a playable
 * one-second track and keeps the cache service from binding. It then registers the recorder,
 * creates the service without starting it and hands it a three-track asset playlist. Each test
 * sends actions through send, which idles the main looper so posted work and broadcasts land in
 * events before anything is asserted. Together the tests cover start with its notification, a play
 * that waits for another playlist, the transport controls, end-of-track repeat handling and a
 * failed open.
 */
package com.pelsara.nada.dering.lucu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length in milliseconds that every shadowed source reports; endOfTrackFollowsTheRepeatMode
     * idles the main looper by exactly this much so the current track completes.
     */
    private static final int TRACK_MS = 1000;

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp, in delivery order; tests compare it with exact
     * expected lists, so an extra or reordered broadcast fails them, and one test clears it
     * midway.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        AppHost.forgetReceivers();
        // The host's part: every data source is a playable one-second track, and no cache is bound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        shadowOf(RuntimeEnvironment.getApplication())
                .declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        // Only these three service actions are recorded; any other broadcast the service sends
        // never reaches events.
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(AudioService.BROADCAST_STATE_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_ERROR)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so expected lists can name an action by its
                // suffix, e.g. an action ending in ".STATE_CHANGED" is recorded as
                // "STATE_CHANGED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                String error = intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE);
                // The value is the first non-null of state, now-playing text and error message,
                // giving e.g. "STATE_CHANGED:Playing"; with none of the three extras present the
                // entry ends in "null".
                events.add(name + ":" + (state != null ? state : text != null ? text : error));
            }
        }, filter);
        // create() runs onCreate only, so no track plays until a test sends its first command.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Tests read the service's position back from this same object, e.g. through
        // playlist.getCurrentIndex().
        playlist = tones("tone_a.ogg", "tone_b.ogg", "tone_c.ogg");
        service.setPlaylist(playlist);
    }

    /** A list of the first screen's bundled tones, titled after their files. */
    private static Playlist tones(String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Title " + files[i];
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("Audio539587/test", "Tones")
                .expand(files, titles, titles, types).build();
    }

    /**
     * A negative index leaves EXTRA_TRACK_INDEX out, for actions such as pause, next and stop that
     * act on the current track.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Runs what the service posted to the main thread, including the local broadcasts, so
        // callers can assert right after send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startPlaysTheTrackAndShowsItsText() {
        // Starts on the middle track, index 1.
        send(AudioService.ACTION_START, 1);

        String title = playlist.getItem(1).title;
        // The exact list fixes the order, with the text announced before preparation and Playing
        // last, and it also shows that no ERROR was sent.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED:" + title, "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), events);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
        // The foreground notification shows the title; its tap intent reopens the Audio539587
        // screen with the track index and a flag marking the notification as its origin.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(title, shadowOf(notification).getContentText());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.pelsara.nada.dering.lucu.Audio539587", tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("AutoPlayTrack", -1));
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aPlayForAnotherListWaitsForItsManagerToLoadIt() {
        // This id differs from setUp's "Audio539587/test", so the service must not play from the
        // list it holds and stays stopped.
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio539587/saved");
        controller.withIntent(intent).startCommand(0, 1);
        assertTrue(service.isStopped());

        // Same three files under the awaited id; onPlaylistLoaded is static, so it reaches the
        // running service without a reference, and the idle lets playback of track 2 begin.
        Playlist loaded = tones("tone_a.ogg", "tone_b.ogg", "tone_c.ogg");
        loaded.id = "Audio539587/saved";
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        // Compared with loaded's item, which shows the service switched to the loaded list.
        assertEquals(loaded.getItem(2), service.getCurrentItem());
    }

    @Test
    public void controlsPauseResumeSkipAndStop() {
        // Playing from 0 and then pausing; pause carries no index.
        send(AudioService.ACTION_PLAY, 0);
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        // Cleared so the next assertion sees only what the resume broadcasts.
        events.clear();
        send(service.getPlayAction(), 0);
        // The paused track resumes: no new preparation.
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), events);
        // Next from 0 goes to 1 and previous comes back to 0, and playback keeps running after
        // each move.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPrevAction(), -1);
        assertEquals(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After stop the service reports a position of -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // Each row is repeat mode, start index and the index expected after the track ends, where
        // -1 means stopped; e.g. OFF from 2, the last of three, stops, ALL_TRACKS from 2 wraps to
        // 0 and ONE_TRACK from 1 replays 1.
        Object[][] cases = {
            { Playlist.RepeatMode.OFF, 0, 1 },
            { Playlist.RepeatMode.OFF, 2, -1 },
            { Playlist.RepeatMode.ONE_TRACK, 1, 1 },
            { Playlist.RepeatMode.ALL_TRACKS, 2, 0 },
        };
        for (Object[] c : cases) {
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            send(service.getPlayAction(), (Integer) c[1]);
            // Advancing the looper by one track length lets the shadow player finish, so the
            // service's end-of-track handling runs before the checks.
            ShadowLooper.idleMainLooper(TRACK_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
            int expected = (Integer) c[2];
            String label = c[0] + " from " + c[1];
            if (expected < 0) {
                assertTrue(label, service.isStopped());
            }
            else {
                assertTrue(label, service.isPlaying());
                assertEquals(label, playlist.getItem(expected), service.getCurrentItem());
            }
            // Stopping after each row makes the next case start from a stopped player.
            send(service.getStopAction(), -1);
        }
    }

    @Test
    public void aTrackThatCannotBeOpenedEndsInAnError() {
        // A one-track list whose only asset file does not exist in the bundle.
        service.setPlaylist(tones("missing.ogg"));
        send(service.getPlayAction(), 0);

        // Only the last two events are checked: the error text built from audio_service_error_play
        // with the item's title, then a final Stopped; earlier events are not asserted.
        assertEquals("ERROR:" + app.getString(R.string.audio_service_error_play,
                service.getPlaylist().getItem(0).title), events.get(events.size() - 2));
        assertEquals("STATE_CHANGED:Stopped", events.get(events.size() - 1));
    }
}
