/*
 * Unit tests of Playlist with its PlaylistExpander builder and PlaylistLoader, and of AudioItem,
 * run under Robolectric for resources, assets, app files and Parcel. The tones helper builds
 * sequential or shuffled lists of n asset tracks named t0.ogg upward. Other tests expand each
 * screen's bundled string arrays. Together they cover a save and load round trip, a missing versus
 * a malformed file, expansion against the bundled assets, track type classification, moves under
 * each repeat and shuffle mode, and an item's parcel round trip.
 */
package com.pelsara.nada.dering.lucu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Parcel;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * An id of the form "folder/name"; the loaded list's folder is the part before the slash,
     * "Audio539587".
     */
    private static final String NAME_587 = "Audio539587/playlist_981084_616434_539587";
    private static final Playlist.AdvanceReason MANUAL = Playlist.AdvanceReason.MANUAL;

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * File names double as titles and descriptions, and every type is "asset".
     */
    private static Playlist tones(int n, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".ogg";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/list", "Test");
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.expand(files, files, files, types).build();
    }

    /** The manager's EXPAND then SAVE, and its LOAD. */
    @Test
    public void savedPlaylistLoadsBackWithTracksModesAndId() throws Exception {
        Resources res = context.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(NAME_587, "Tones");
        expander.description = "plain tones";
        Playlist saved = expander.expand(res.getStringArray(R.array.Audio539587_track_files),
                res.getStringArray(R.array.Audio539587_track_titles),
                res.getStringArray(R.array.Audio539587_track_descriptions),
                res.getStringArray(R.array.Audio539587_track_types)).build();
        // Modes are set after build, then the list is shuffled and moved once, so the saved order
        // and current index are not the defaults and the round trip has something to prove.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.shuffle();
        saved.moveToNext(MANUAL);

        // Taken before save so the loader's timestamp can be bracketed by it and the time of the
        // check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "Audio539587_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio539587_playlist.json");
        assertFalse(loader.isFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());

        Playlist loaded = loader.getPlaylist(context);
        // The id, title and description come back as given, and the folder is derived from the
        // id's part before the slash.
        assertEquals(NAME_587, loaded.id);
        assertEquals("Tones", loaded.title);
        assertEquals("plain tones", loaded.description);
        assertEquals("Audio539587", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(saved.getCurrentIndex(), loaded.getCurrentIndex());
        assertEquals(3, loaded.size());
        // The second entry of the 587 files array, which keeps its asset type after loading.
        assertEquals("tone_b.ogg", loaded.getUri(1));
        assertTrue(loaded.getItem(1).isAsset());
        // Both hold, so the shuffled order as well as the items survived the file.
        assertTrue(loaded.hasSameItems(saved));
        assertTrue(loaded.hasSameOrder(saved));
    }

    @Test
    public void missingFileIsToldApartFromABadOne() throws Exception {
        // An absent file makes load throw FileNotFoundException, while unreadable content is
        // reported through isFailed without a throw.
        try {
            new Playlist.PlaylistLoader().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.isFailed());
    }

    /** Each screen's arrays: expandable, and every track opens as folder/uri from the assets. */
    @Test
    public void screensArraysExpandIntoPlaylistsOfBundledTracks() throws Exception {
        // Each row lists files, titles, descriptions and types ids, in that order; isExpandable
        // receives a[3] and a[0], types then files.
        int[][] screens = {
            {R.array.Audio539587_track_files, R.array.Audio539587_track_titles,
                R.array.Audio539587_track_descriptions, R.array.Audio539587_track_types},
            {R.array.Audio539588_track_files, R.array.Audio539588_track_titles,
                R.array.Audio539588_track_descriptions, R.array.Audio539588_track_types},
            {R.array.Audio539589_track_files, R.array.Audio539589_track_titles,
                R.array.Audio539589_track_descriptions, R.array.Audio539589_track_types},
            {R.array.Audio539591_track_files, R.array.Audio539591_track_titles,
                R.array.Audio539591_track_descriptions, R.array.Audio539591_track_types},
        };
        String[] names = {"539587", "539588", "539589", "539591"};
        for (int s = 0; s < screens.length; s++) {
            int[] a = screens[s];
            assertTrue(Playlist.isExpandable(context, a[3], a[0]));
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
            // The folder must come out as the part of this id before the slash, "Audio" plus the
            // screen number.
            expander.name = "Audio" + names[s] + "/playlist_981084_616434_" + names[s];
            Playlist playlist = expander.fromResources(context, a[0], a[1], a[2], a[3]).build();
            assertEquals("Audio" + names[s], playlist.folder);
            // A freshly built list with items starts at 0, whereas the empty one checked at the
            // end reports -1.
            assertEquals(0, playlist.getCurrentIndex());
            assertTrue(playlist.size() >= 2);
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                assertTrue(item.isAsset());
                // Left open: closing a descriptor needs java.io opened to Robolectric on JDK 17.
                AssetFileDescriptor fd = context.getAssets().openFd(playlist.folder + "/" + item.uri);
                assertTrue(fd.getLength() > 0);
            }
        }
        // Titles are not types: a list without auto tracks is built directly.
        assertFalse(Playlist.isExpandable(context, R.array.Audio539587_track_titles,
                R.array.Audio539587_track_files));
        // The empty list a screen hands its manager is the same playlist, with other items.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        template.name = NAME_587;
        Playlist empty = template.build();
        Playlist full = template.fromResources(context, screens[0][0], screens[0][1], screens[0][2],
                screens[0][3]).build();
        assertTrue(full.isSameAs(empty));
        assertFalse(full.hasSameItems(empty));
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void typesTellAssetsRemoteFilesAndStreams() {
        // Under "auto" a plain name is classed as an asset and an http URL as a cacheable,
        // shareable file; the explicit "stream" type is not cacheable.
        String[] files = {"a.ogg", "http://host/b.ogg", "http://host/live"};
        Playlist playlist = new Playlist.PlaylistExpander("X/y", "X")
                .expand(files, files, files, new String[] {"auto", "auto", "stream"}).build();
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isCacheable() && playlist.getItem(1).isShareableUrl());
        assertTrue(playlist.getItem(2).type.isStream() && !playlist.getItem(2).isCacheable());
    }

    @Test
    public void nextAndPreviousUnderEachRepeatMode() {
        // Under OFF, previous at 0 stays at 0, next from the last of three gives -1 with no
        // current item, and one more next restarts at 0.
        Playlist off = tones(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        off.moveToPrevious();
        assertEquals(0, off.getCurrentIndex());
        off.moveToNext(MANUAL);
        off.moveToNext(MANUAL);
        assertEquals(2, off.getCurrentIndex());
        off.moveToNext(MANUAL);
        assertEquals(-1, off.getCurrentIndex());
        assertNull(off.getCurrentItem());
        off.moveToNext(MANUAL);
        assertEquals(0, off.getCurrentIndex());

        // Under ALL_TRACKS and also ONE_TRACK, previous from 0 wraps to 2 and next from 2 wraps to
        // 0, so manual moves wrap in both modes.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK}) {
            Playlist playlist = tones(3, mode, Playlist.ShuffleMode.SEQUENTIAL);
            playlist.moveToPrevious();
            assertEquals(mode.name(), 2, playlist.getCurrentIndex());
            playlist.moveToNext(MANUAL);
            assertEquals(mode.name(), 0, playlist.getCurrentIndex());
        }
    }

    @Test
    public void shuffleModeFollowsTheShuffledOrder() {
        Playlist playlist = tones(8, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        // A shuffled list starts wherever its order puts first, so the index is read rather than
        // assumed to be 0.
        int first = playlist.getCurrentIndex();
        Set<Integer> seen = new HashSet<>();
        int last = -1;
        // Eight manual moves over eight tracks visit each index once and wrap back to first under
        // ALL_TRACKS; previous then returns to the last index visited.
        for (int i = 0; i < 8; i++) {
            seen.add(playlist.getCurrentIndex());
            last = playlist.getCurrentIndex();
            playlist.moveToNext(MANUAL);
        }
        assertEquals(8, seen.size());
        assertEquals(first, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(last, playlist.getCurrentIndex());

        Playlist other = tones(8, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(playlist.hasSameOrder(playlist));
        // Reshuffles the sequential copy at most 20 times until its order differs from playlist's,
        // which bounds the loop.
        for (int i = 0; i < 20 && other.hasSameOrder(playlist); i++) {
            other.shuffle();
        }
        assertFalse(other.hasSameOrder(playlist));

        // Back to sequential, the rows' own order applies from the current track.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Under SEQUENTIAL, next from 3 gives 4 whatever the shuffled order was.
        playlist.setCurrentIndex(3);
        playlist.moveToNext(MANUAL);
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        String[] files = {"http://host/live"};
        AudioItem item = new Playlist.PlaylistExpander("X/y", "X")
                .expand(files, new String[] {"Live"}, new String[] {"On air"}, new String[] {"stream"})
                .build().getItem(0);
        // Set after build, so a field the expander does not fill is carried through the parcel,
        // while album stays null.
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads the data just written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Besides matches, the field checks cover title, description, artist, the null album and
        // the stream type.
        assertTrue(AudioItem.matches(item, copy));
        assertEquals("Live", copy.title);
        assertEquals("On air", copy.description);
        assertEquals("Artist", copy.artist);
        assertNull(copy.album);
        assertTrue(copy.type.isStream());
    }
}
