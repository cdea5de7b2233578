/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every state change goes through
 * setStatus, which keeps it in a field and also in a private preferences file. That lets the
 * static readStatus and is... helpers check progress from any context without holding the service.
 * A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then
 * read, so one of those must have been set by a load or by setCurrentPlaylist first. Cancel
 * intents are acted on in onStartCommand, which flags the loader and expander that the worker
 * checks after loading or expanding.
 */
package com.pelsara.nada.dering.lucu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// Intent service to manage async tasks to load/save/expand playlists so the UI
// doesn't get blocked during these operations.
public class Audio539587_PlaylistManager extends IntentService
{
	// Last loaded or expanded playlist.
	private static Playlist currentPlaylist = null;
	// Use for broadcasting status.
	private LocalBroadcastManager broadcastManager;
	// Set if user cancels loading/expanding.
	private volatile boolean cancelled;
	// Use to expand a new Playlist.
	private volatile Playlist.PlaylistExpander playlistExpander;
	// Use to load and save Playlists.
	private volatile Playlist.PlaylistLoader playlistLoader;
	// State of Intent service.
	private volatile PlaylistStatus status;

    /**
     * The name passed to IntentService labels its worker thread. status starts as UNKNOWN only in
     * memory; nothing reaches the preferences until the first setStatus.
     */
    public Audio539587_PlaylistManager()
    {
        super("Audio539587_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    // Create Intent to load playlist from @filename.
    static Intent createLoadIntent(Context context, String filename)
    {
        // Builds an explicit intent aimed at this service with the LOAD action, the same action
        // string that onHandleIntent matches.
        Intent intent = new Intent("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.action.LOAD", null, context, Audio539587_PlaylistManager.class);
        intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so loads started from this
        // intent accept a saved playlist however old it is; an intent without this extra gets one
        // day instead.
        intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Load playlist from given filename and return it (or null).
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // The loader is kept in a field rather than a local so that onStartCommand and onDestroy
        // can mark it cancelled while load runs on the worker thread.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // The time is read before load starts, so the time spent loading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns null without changing status, so status stays as the
                // caller set it. A failed one stores ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    // A timestamp later than now gives a negative difference, which also counts as
                    // stale. Example: with a limit of 86,400,000 ms (one day) and a timestamp
                    // 90,000,000 ms before now, the difference of 90,000,000 exceeds the limit, so
                    // STALE is stored and null returned.
                    long timestampDiff = now - playlistLoader.timestamp;
                    // A non-positive maximum age accepts playlists of any age.
                    if (maxAgeMillisecs > 0L && (timestampDiff < 0L || timestampDiff > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent makes
                    // its cancel check and sets currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if (playlistLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch (FileNotFoundException fileNotFoundException)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Both exception paths end here and return null; cancelled, failed, stale and fresh
            // loads all return from inside the try instead.
            setStatus(errorStatus);
        }
        return playlist;
    }

    // Read status of PlaylistManager as stored in the shared preferences.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when the key is absent, for example before the service has stored
        // any status.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that setStatus writes. valueOf throws
        // IllegalArgumentException if the stored name is not a PlaylistStatus constant.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Prefix shared by the action and broadcast names used in this class, but not by the extra
     * keys, which start with a different string.
     */
    public static String getActionPrefix()
    {
        return "com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.";
    }

    /**
     * currentPlaylist is static, so it outlives a single service instance; EXPAND and SAVE read it
     * as their source.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Save given playlist to given filename.
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename skips the save and goes straight
        // to ERROR_SAVING plus an error broadcast, as does an IOException thrown by save.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // This reuses the playlistLoader field, which is why onDestroy leaves the loader alone
            // while status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try
            {
                playlistLoader.save(this, filename);
                // SAVED is stored before PLAYLIST_SAVED is sent, so a receiver that calls
                // readStatus sees the final state.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the status to the field, which broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read, and to the preferences file that readStatus reads. commit() writes synchronously, so
     * the value is stored before the caller sends its broadcast.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast carrying the current status field, so callers must call setStatus
     * before this. filename and playlistId are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status rather than a live service, so they can be called from
     * any component that holds a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast manager is obtained here because onHandleIntent and savePlaylist send
        // every result through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left running: the SAVING check keeps onDestroy from marking the
        // shared loader field cancelled while it holds a save. Loads and expansions that are still
        // running are cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isParsing()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isBuilding()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    // Handle requests to load, expand and save playlists.
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is stored first so the is... helpers report progress while the load runs.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME");
            // Defaults to one day.
            long maxAgeMillisecs = intent.getLongExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A null or empty filename is rejected before any loader is created.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Any cancel signal wins over the outcome of loadPlaylist and replaces FRESH, STALE or
            // an error status with CANCELLED_LOADING.
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is replaced only after a successful, uncancelled load, so a
                    // failed load keeps the previous playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else
            {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            return;
        }
        if ("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from currentPlaylist; without one it fails at once with an
            // error broadcast that carries neither a filename nor an id.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            // Each of the four resource ids must name a string array, because getStringArray
            // throws Resources.NotFoundException for an id that does not exist, such as the
            // default 0.
            int filesResId = intent.getIntExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFilename = intent.getStringExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // An empty filename turns saving off regardless of the flag.
            if (!"".equals(saveFilename))
                saveAfterExpanding = intent.getBooleanExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist;
            // A cancel that arrived before expansion starts ends the request here, before any
            // resources are read.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else if (sourcePlaylist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The expander takes the source's id and title, and below its description,
                    // creator, version and extras, so only the tracks come from the resource
                    // arrays.
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    expandedPlaylist = null;
                    if (playlistExpander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.creator = sourcePlaylist.creator;
                        playlistExpander.version = sourcePlaylist.version;
                        playlistExpander.extras = sourcePlaylist.extras;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                else
                {
                    expandedPlaylist = null;
                }
            }
            else
            {
                expandedPlaylist = null;
            }
            // This is checked even when expansion produced a playlist, so a cancel during expand
            // or build discards the result.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null)
                {
                    // AudioService gets the expanded playlist. currentPlaylist is replaced only
                    // after this call.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // When saving follows, savePlaylist overwrites EXPANDED with SAVING and then SAVED
                // or ERROR_SAVING, so the stored status ends up describing the save.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, saveFilename);
                return;
            } else
            {
                // A null result, including the case where getResources returned null, ends as
                // ERROR_EXPANDING with the source playlist's id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        if ("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.action.SAVE".equals(action))
        {
            // SAVING is stored before savePlaylist checks its inputs; with no current playlist the
            // save turns into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlistToSave = currentPlaylist;
            String filename = intent.getStringExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME");
            savePlaylist(playlistToSave, filename);
            return;
        }
        if ("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so a cancel handled here reaches a running load or expansion instead of waiting in the
        // queue behind it.
        if (intent != null && "com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed to super, which queues it for onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
