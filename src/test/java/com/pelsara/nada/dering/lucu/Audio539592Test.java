package com.pelsara.nada.dering.lucu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio539592 from the app's start: its list from its manager, and track info through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio539592Test {
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    /** The launcher's fifth item opens the screen; the host runs the manager jobs it starts. */
    private ActivityController<Audio539592> open() {
        ActivityController<Audio539592> screen = host.open(4, Audio539592.class).setup();
        host.run();
        return screen;
    }

    private static List<String> rows(Audio539592 screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks Track info, the first item of its context menu. */
    private static void askTrackInfo(Audio539592 screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    private static void closeTrackInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String shown(int textId) {
        View view = ShadowDialog.getLatestDialog().findViewById(textId);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void listIsExpandedAndSavedByItsManagerThenLoaded() {
        Audio539592 first = open().get();
        List<String> titles = Arrays.asList("Light Tone A", "Light Tone B", "Sweet Tone C");
        assertEquals(titles, rows(first));
        assertEquals(PlaylistStatus.SAVED, Audio539592_PlaylistManager.readStatus(first));

        Audio539592_PlaylistManager.setCurrentPlaylist(null);
        Audio539592 second = open().get();
        assertEquals(PlaylistStatus.FRESH, Audio539592_PlaylistManager.readStatus(second));
        assertEquals(titles, rows(second));
    }

    @Test
    public void trackInfoShowsTheTagsOfABundledTrack() throws Exception {
        long offset = host.app.getAssets().openFd("Audio539592/tone_a.ogg").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset at " + start);
        DataSource tone = DataSource.toDataSource("asset at " + offset);
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        Audio539592 screen = open().get();

        askTrackInfo(screen, 0);
        host.until("dialog 2", () -> screen.showingTrackInfo);
        assertEquals("Light Tone A", shown(R.id.title_text));
        assertEquals("Tone Maker", shown(R.id.artist_text));
        assertEquals("Tones", shown(R.id.album_text));
        assertEquals("2026", shown(R.id.year_text));
        assertEquals("A short plain tone", shown(R.id.description_text));
        assertEquals(null, shown(R.id.shoutcast_text));
    }

    /**
     * A saved list names a stream whose status page fails and a bundled track that is gone: each
     * still ends in dialog 2 with title and description, and the failed page is not asked again.
     * A lookup cut off by a recreated screen ends in the error toast. A remote file gets no cache
     * actions, since this screen has no player.
     */
    @Test
    public void trackInfoThatFailsStillEnds() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> asked = new ArrayList<>();
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        Playlist saved = new Playlist.PlaylistExpander("Audio539592/playlist_981084_616434_539592", null)
                .expand(new String[] {"gone.ogg", stream, stream + ".ogg"}, new String[] {"Gone", "Live", "Remote"},
                        new String[] {"Removed", "On air", ""}, new String[] {"asset", "stream", "file"}).build();
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio539592_playlist.json");
        ActivityController<Audio539592> controller = open();
        Audio539592 screen = controller.get();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).createContextMenu(menu);
        assertEquals(1, menu.size());
        assertEquals(6, menu.getItem(0).getGroupId());

        askTrackInfo(screen, 1);
        host.until("dialog 2", () -> screen.showingTrackInfo);
        assertEquals("Live", shown(R.id.title_text));
        assertEquals("On air", shown(R.id.description_text));
        assertEquals(null, shown(R.id.shoutcast_text));
        closeTrackInfo();
        askTrackInfo(screen, 1);
        host.until("dialog 2 again", () -> screen.showingTrackInfo);
        server.stop(0);
        assertEquals(Arrays.asList("/7.html"), asked);

        // Robolectric prepares a dialog only when it creates it, so the fields tell the rest.
        closeTrackInfo();
        askTrackInfo(screen, 0);
        host.until("dialog 2 for the gone track", () -> screen.showingTrackInfo);
        assertEquals("Gone", screen.trackInfoTitle);
        assertEquals("Removed", screen.trackInfoDescription);
        assertEquals("", screen.trackInfoArtist);

        // Recreated while dialog 3 shows: Android reopens it (Robolectric leaves that to the host),
        // and the new screen has nothing to look up.
        closeTrackInfo();
        askTrackInfo(screen, 1);
        Audio539592 recreated = controller.recreate().get();
        recreated.showDialog(3);
        host.run();
        assertEquals(recreated.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
