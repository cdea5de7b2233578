/*
 * Robolectric tests for the generated playlist manager services, which call each manager's
 * onHandleIntent directly so its work runs on the test thread. The helper expandSaveLoad receives
 * one manager's action prefix, intent handler, playlist setter and getter, status reader and four
 * array resource ids. With these it runs EXPAND with saving and checks that a waiting AudioService
 * picks up the expanded list. It then loads the list back from file and loads a malformed file. A
 * receiver from listen stores every broadcast sent under the prefix, and received idles the main
 * looper before reading their action suffixes. A separate test drives the not-found, stale and
 * cancelled outcomes on the 587 manager.
 */
package com.pelsara.nada.dering.lucu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Each manager's own LOAD / EXPAND / SAVE code, driven through onHandleIntent. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key the managers read or broadcast is this prefix plus a name such as FILENAME,
     * STATUS or PLAYLIST_ID.
     */
    private static final String EXTRA = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in delivery order across the whole test, so positions such as broadcasts.get(2)
     * depend on the order of the calls before them.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        AppHost.forgetReceivers();
    }

    @Test
    public void manager587ExpandsSavesAndLoads() throws IOException {
        // The method reference binds to one created service instance, and the helper calls its
        // onHandleIntent synchronously.
        expandSaveLoad(Audio539587_PlaylistManager.getActionPrefix(),
                Robolectric.buildService(Audio539587_PlaylistManager.class).create().get()::onHandleIntent,
                Audio539587_PlaylistManager::setCurrentPlaylist, Audio539587_PlaylistManager::getCurrentPlaylist,
                Audio539587_PlaylistManager::readStatus, R.array.Audio539587_track_files,
                R.array.Audio539587_track_titles, R.array.Audio539587_track_descriptions,
                R.array.Audio539587_track_types);
    }

    @Test
    public void manager588ExpandsSavesAndLoads() throws IOException {
        // This manager keeps its list through setCachedPlaylist and getCachedPlaylist; the helper
        // only needs some setter and getter pair.
        expandSaveLoad(Audio539588_PlaylistManager.getActionPrefix(),
                Robolectric.buildService(Audio539588_PlaylistManager.class).create().get()::onHandleIntent,
                Audio539588_PlaylistManager::setCachedPlaylist, Audio539588_PlaylistManager::getCachedPlaylist,
                Audio539588_PlaylistManager::readStatus, R.array.Audio539588_track_files,
                R.array.Audio539588_track_titles, R.array.Audio539588_track_descriptions,
                R.array.Audio539588_track_types);
    }

    @Test
    public void manager589ExpandsSavesAndLoads() throws IOException {
        expandSaveLoad(Audio539589_PlaylistManager.getActionPrefix(),
                Robolectric.buildService(Audio539589_PlaylistManager.class).create().get()::onHandleIntent,
                Audio539589_PlaylistManager::setCurrentPlaylist, Audio539589_PlaylistManager::getCurrentPlaylist,
                Audio539589_PlaylistManager::readStatus, R.array.Audio539589_track_files,
                R.array.Audio539589_track_titles, R.array.Audio539589_track_descriptions,
                R.array.Audio539589_track_types);
    }

    @Test
    public void manager591ExpandsSavesAndLoads() throws IOException {
        expandSaveLoad(Audio539591_PlaylistManager.getActionPrefix(),
                Robolectric.buildService(Audio539591_PlaylistManager.class).create().get()::onHandleIntent,
                Audio539591_PlaylistManager::setCurrentPlaylist, Audio539591_PlaylistManager::getCurrentPlaylist,
                Audio539591_PlaylistManager::readStatus, R.array.Audio539591_track_files,
                R.array.Audio539591_track_titles, R.array.Audio539591_track_descriptions,
                R.array.Audio539591_track_types);
    }

    /** Audio539592's arrays are not there yet; the ids are intent extras, so 591's stand in. */
    @Test
    public void manager592ExpandsSavesAndLoads() throws IOException {
        expandSaveLoad(Audio539592_PlaylistManager.getActionPrefix(),
                Robolectric.buildService(Audio539592_PlaylistManager.class).create().get()::onHandleIntent,
                Audio539592_PlaylistManager::setCurrentPlaylist, Audio539592_PlaylistManager::getCurrentPlaylist,
                Audio539592_PlaylistManager::readStatus, R.array.Audio539591_track_files,
                R.array.Audio539591_track_titles, R.array.Audio539591_track_descriptions,
                R.array.Audio539591_track_types);
    }

    /** A missing file, a stale file and a cancelled expansion, each with its status and broadcast. */
    @Test
    public void loadAndExpandFailuresEndInTheirStatus() throws Exception {
        String prefix = Audio539587_PlaylistManager.getActionPrefix();
        Audio539587_PlaylistManager manager =
                Robolectric.buildService(Audio539587_PlaylistManager.class).create().get();
        // Registered before the first intent, so the NOT_FOUND broadcast is recorded.
        listen(prefix);

        // LOAD of a file never written ends in NOT_FOUND with a PLAYLIST_NOT_LOADED broadcast.
        manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio539587_PlaylistManager.readStatus(app));

        Playlist template = template();
        // SAVE writes the current playlist, so a template is set first; its PLAYLIST_SAVED
        // broadcast carries no STATUS extra, hence the null second entry below.
        Audio539587_PlaylistManager.setCurrentPlaylist(template);
        manager.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        // The file is at least 20 ms old when loaded with a 5 ms MAX_AGE_MILLISECS, and since 20 >
        // 5 the load ends STALE.
        Thread.sleep(20);
        manager.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(PlaylistStatus.STALE, Audio539587_PlaylistManager.readStatus(app));

        // CANCEL goes through onStartCommand rather than onHandleIntent; the following EXPAND then
        // ends CANCELLED_EXPANDING with an ERROR broadcast and leaves the template as the current
        // list, as assertSame shows.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent(prefix, R.array.Audio539587_track_files,
                R.array.Audio539587_track_titles, R.array.Audio539587_track_descriptions,
                R.array.Audio539587_track_types));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio539587_PlaylistManager.readStatus(app));
        assertSame(template, Audio539587_PlaylistManager.getCurrentPlaylist());

        // received idles the main looper first, so all four broadcasts are delivered before the
        // comparison.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "ERROR"),
                received());
        assertEquals(Arrays.asList("NOT_FOUND", null, "STALE", "CANCELLED_EXPANDING"), extras("STATUS"));
    }

    /**
     * Runs EXPAND with saving into list.json, checks that a waiting player gets the expanded list,
     * loads it back with the current list cleared and compares track by track, then loads a
     * malformed file; the four ints are array resource ids passed as EXPAND extras.
     */
    private void expandSaveLoad(String prefix, Consumer<Intent> manager, Consumer<Playlist> setCurrent,
            Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status,
            int files, int titles, int descriptions, int types) throws IOException {
        // Called once per test, so each broadcast from here on is stored once.
        listen(prefix);
        Playlist template = template();
        setCurrent.accept(template);
        // The player waits for this list, as after a finished download whose list was not saved.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        // Started before EXPAND with the template's id and track 1, so the list the manager
        // produces under that id must be handed on to it; the looper idle before the assertSame
        // lets that happen.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class,
                new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, template.id)
                        .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)).create().startCommand(0, 1);
        // With SAVE_AFTER_EXPANDING the same call writes list.json, so the status read next is
        // SAVED.
        manager.accept(expandIntent(prefix, files, titles, descriptions, types));
        Playlist expanded = current.get();
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        shadowOf(Looper.getMainLooper()).idle();
        // The player holds the very object the manager now reports as its current list.
        assertSame(expanded, player.get().getPlaylist());
        // Destroyed so the player is gone before the reload and the malformed load.
        player.destroy();

        // Cleared so that the list read after LOAD can only have come from list.json.
        setCurrent.accept(null);
        manager.accept(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        // Expand, save, then load; the load broadcast at index 2 carries the expanded list's id.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), received());
        assertEquals(expanded.id, broadcasts.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));

        Playlist loaded = current.get();
        // A separate object rebuilt from the file, matched item by item on uri and title.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.size() > 0);
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < loaded.size(); i++) {
            assertEquals(expanded.getUri(i), loaded.getUri(i));
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
        }

        // A file that is not a saved list fails without an exception.
        try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // "{}" is valid JSON but holds none of a saved list's fields.
            out.write("{}".getBytes("UTF-8"));
        }
        manager.accept(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
        // Called only to idle the looper so the fourth broadcast arrives; its returned names are
        // not used.
        received();
        assertEquals("ERROR_LOADING", broadcasts.get(3).getStringExtra(EXTRA + "STATUS"));
    }

    /** The empty list a screen hands its manager before EXPAND. */
    private Playlist template() {
        // Built from the context with only a name set, so the list has no items.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio/playlist";
        return expander.build();
    }

    /**
     * Carries the four array ids, the target file list.json and the save flag, so one intent makes
     * the manager expand and then save.
     */
    private static Intent expandIntent(String prefix, int files, int titles, int descriptions, int types) {
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // Each of these five names is registered as prefix + "broadcast." + name.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches only if the filter holds every category the intent carries, so adding
        // the default category lets broadcasts sent with it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The last name segment of each broadcast received so far. */
    private List<String> received() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // E.g. an action ending in "broadcast.PLAYLIST_SAVED" yields "PLAYLIST_SAVED".
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * One entry per stored broadcast, null where the extra is absent, so the list lines up index
     * for index with received().
     */
    private List<String> extras(String key) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            values.add(intent.getStringExtra(EXTRA + key));
        }
        return values;
    }
}
