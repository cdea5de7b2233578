/*
 * Runs playlist work on a background IntentService: each queued intent asks it to load a playlist
 * file, expand the current playlist from string-array resources, or save the current playlist to a
 * file, and each outcome is announced through local broadcasts carrying the filename, playlist id
 * or status. The last loaded or expanded playlist is held in a static field, so later expand and
 * save requests act on it across service instances. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, which the static query helpers read from any
 * context. Cancel intents are acted on in onStartCommand, so they reach the loader or expander
 * while onHandleIntent is still busy with earlier work.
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

/**
 * onHandleIntent runs requests one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields below are what the two sides share.
 */
public class Audio539592_PlaylistManager extends IntentService {

	/**
	 * Action strings a caller sets on the start intent; onHandleIntent dispatches on the load,
	 * expand and save actions, and ACTION_CANCEL is acted on in onStartCommand instead.
	 */
	public static final String ACTION_LOAD		= "com.pelsara.nada.dering.lucu.Audio539592.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND	= "com.pelsara.nada.dering.lucu.Audio539592.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL	= "com.pelsara.nada.dering.lucu.Audio539592.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE		= "com.pelsara.nada.dering.lucu.Audio539592.PlaylistManager.action.SAVE";

	/**
	 * Reply actions are sent through LocalBroadcastManager, so only receivers registered in this
	 * process see them; BROADCAST_ERROR carries EXTRA_STATUS telling which step failed or was
	 * cancelled.
	 */
	public static final String BROADCAST_ERROR	= "com.pelsara.nada.dering.lucu.Audio539592.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.pelsara.nada.dering.lucu.Audio539592.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.pelsara.nada.dering.lucu.Audio539592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.pelsara.nada.dering.lucu.Audio539592.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.pelsara.nada.dering.lucu.Audio539592.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys use a prefix different from the actions, so they cannot be built from
	 * getActionPrefix(); receivers must use these constants.
	 */
	public static final String  EXTRA_FILENAME			= "com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME";
	public static final String  EXTRA_FILES_RES_ID		= "com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILES_RES_ID";
	public static final String  EXTRA_TITLES_RES_ID		= "com.pelsara.nada.dering.lucu.PlaylistManager.extra.TITLES_RES_ID";
	public static final String  EXTRA_DESCRIPTIONS_RES_ID =
		"com.pelsara.nada.dering.lucu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String  EXTRA_TRACK_TYPES_RES_ID =
		"com.pelsara.nada.dering.lucu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String  EXTRA_PLAYLIST_ID		= "com.pelsara.nada.dering.lucu.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Long extra; when it is absent on a load request the limit defaults to one day, and zero or
	 * less turns the age check off.
	 */
	public static final String  EXTRA_MAX_AGE_MILLISECS =
		"com.pelsara.nada.dering.lucu.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String  EXTRA_STATUS            =
		"com.pelsara.nada.dering.lucu.PlaylistManager.extra.STATUS";
	/**
	 * Boolean read only for ACTION_EXPAND; it is ignored when EXTRA_FILENAME is the empty string.
	 */
	public static final String  EXTRA_SAVE_AFTER_EXPANDING =
		"com.pelsara.nada.dering.lucu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set in onCreate, before any intent is handled, so every broadcast path uses it without a
	 * null check.
	 */
	private LocalBroadcastManager broadcaster;

	// Use volatile here to prevent concurrency issues.  These fields are also accessed
	// from onStartCommand() and onDestroy().
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean					cancelled;
	/**
	 * Holds the last value written by setStatus; broadcastError and the not-loaded reply copy its
	 * name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus				status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance; it is replaced after a successful load or
	 * expand and read by the expand and save branches.
	 */
	private static Playlist currentPlaylist;

	public Audio539592_PlaylistManager() {
		super("Audio539592_PlaylistManager");
	}

	/**
	 * Creates an intent suitable for passing into a PlaylistManager service
	 * to load a playlist file.
	 *
	 * @param context   Context to be used to create the intent
	 * @param filename  Name of the file to load the playlist from
	 *
	 * @return  Returns an intent that can be passed into the PlaylistManager
	 *          intent service to load the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Passing the service class makes the intent explicit, so it can be given straight to
		// startService.
		Intent intent = new Intent(
			Audio539592_PlaylistManager.ACTION_LOAD, null, context, Audio539592_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0L overrides the one-day default that onHandleIntent would otherwise apply when
		// the extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Treat expired playlist as valid
		return intent;
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so this name carries the cause, for example
		// CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());

		// Null values are left out rather than stored, so receivers must treat these extras as
		// optional.
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing or reading it
	 * fails. If the loader reports cancelled, the status is left unchanged here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		long	 now;
		long	 age;
		Playlist playlist = null;

		// Stored in the volatile field before loading starts, so a cancel arriving in
		// onStartCommand or onDestroy can mark this loader CANCELLED mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;

		try {
			// The time is sampled before the file is read, so the age is measured from the start
			// of the request.
			now = System.currentTimeMillis();
			loader.load(this, filename);
			playlist = null;

			// Don't deserialize the playlist if loading was cancelled or failed.
			if (loader.isCancelled() || loader.isFailed())
			{
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null; // sanity check
				return playlist;
			}

			// Reject the playlist if it is older than the allowed age (a non-positive
			// maximum age disables this check).
			age = now - loader.timestamp;
			// Example: with a one-day limit of 86,400,000 ms and a file timestamp 90,000,000 ms
			// before now, the age exceeds the limit and the result is STALE; a timestamp later
			// than now gives a negative age and is also rejected.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				playlist = null;
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// Reached only when loading finished normally and the age test passed; the status
			// becomes FRESH before AudioService is notified.
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException exception) {
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException exception) {
			playlist = null;
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * Reads the value that setStatus persisted; UNKNOWN is returned when nothing was written yet,
	 * and valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus
	readStatus(ContextWrapper context)
	{
		PlaylistStatus	status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.pelsara.nada.dering.lucu.Audio539592.PlaylistManager",
			Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() { return "com.pelsara.nada.dering.lucu.Audio539592.PlaylistManager."; }

	/**
	 * Like the two checks below, this reads the persisted status, so it reflects the latest
	 * recorded step even from another component, not whether the service is still running.
	 */
	static boolean
	isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus	status = readStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean
	isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus	status = readStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean
	isExpanding(ContextWrapper context)
	{
		PlaylistStatus	status = readStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	private
	void setStatus(PlaylistStatus newStatus)
	{
		SharedPreferences.Editor editor;
		SharedPreferences prefs	= getSharedPreferences("com.pelsara.nada.dering.lucu.Audio539592.PlaylistManager", MODE_PRIVATE);

		// The in-memory copy is updated whether or not the preference write below succeeds.
		status = newStatus;

		// Persist the status so that other components can query it.
		if (prefs != null)
		{
			editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously on the worker thread, so readStatus in another
				// component sees the new value once this returns.
				editor.commit();
			}
		}
	}

	private
	void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist or a null or empty filename is reported as ERROR_SAVING through
		// broadcastError without creating a loader.
		if (playlist == null || filename == null || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The save reuses the loader field, so a cancel from onStartCommand marks this loader
		// CANCELLED even while saving; onDestroy skips that while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;

		try {
			loader.save(this, filename);
		}
		catch (IOException exception) {
			// Report the failure to the UI through an error broadcast.
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVED is reached only when save returned without an IOException.
		setStatus(PlaylistStatus.SAVED);

		Intent reply = new Intent();
		reply.setAction(BROADCAST_PLAYLIST_SAVED);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(reply);
	}

    @Override
    public void onCreate()
    {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy()
	{
		// A save in progress is left alone when the service is destroyed; only a load or parse is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isParsing()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isExpanding() || expander.isBuilding()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent may be null when the system restarts the service; nothing is done then.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra yields DateUtils.DAY_IN_MILLIS, while createLoadIntent passes 0 to
			// accept any age.
			final long	 maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || filename.equals("")) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist sets the status for stale, missing and failed files; a cancelled load
			// leaves it LOADING until the check below replaces it.
			final Playlist playlist = loadPlaylist(filename,
			 maxAgeMillisecs);

			// If we were cancelled, drop the request.
			if (cancelled
			 || (loader != null && loader.isCancelled())
			 || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The status here is STALE, NOT_FOUND or ERROR_LOADING.
			if (playlist == null) {
				Intent reply = new Intent();
				reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				reply.putExtra(EXTRA_STATUS, status.name());
				reply.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(reply);
				return;
			}

			// The static current playlist switches to the loaded one before the reply is sent, so
			// a receiver calling getCurrentPlaylist sees it.
			if (playlist != null) {
				Intent reply = new Intent();
				reply.setAction(BROADCAST_PLAYLIST_LOADED);
				reply.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				reply.putExtra(EXTRA_FILENAME, filename);
				reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(reply);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on whatever a load or an earlier expand left in the static field;
			// with none, it ends with ERROR_EXPANDING and an error broadcast with no id.
			final Playlist playlist = getCurrentPlaylist();
			Playlist newPlaylist = null;
			if (playlist != null) {
				final String oldId = playlist.id;
	
				// Absent ids default to 0, which getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResId		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: a filename of "" gives false whatever the flag; a null filename with
				// the flag true still reaches savePlaylist, which reports ERROR_SAVING.
				final boolean	saveAfterExpanding = !"".equals(filename)
				 && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
				if (cancelled) {
					// If we received a cancel directive before any work was done,
					// notify the requester that the work was cancelled.  This is an immediate
					// cancellation -- we don't finish any work.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else {
					if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The new expander starts with the old playlist's id and title and is
							// stored in the volatile field so a cancel can reach it during expand
							// or build.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files		 = resources.getStringArray(filesResId);
								final String[] titles		 = resources.getStringArray(titlesResId);
								final String[] descriptions  = resources.getStringArray(descriptionsResId);
								final String[] trackTypes	 = resources.getStringArray(trackTypesResId);

								// Description, creator, version and extras are copied from the
								// current playlist so the expanded playlist keeps them.
								final Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.description = playlist.description;
								currentExpander.creator = playlist.creator;
								currentExpander.version = playlist.version;
								currentExpander.extras = playlist.extras;
								// build() may return null, which below becomes ERROR_EXPANDING
								// unless the expander was cancelled first.
								newPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
	
				// If we were cancelled, drop the request.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldId);
					return;
				}
	
				if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldId);
					return;
				}

				// We get here if we successfully expanded the playlist.
				if (newPlaylist != null) setStatus(PlaylistStatus.EXPANDED);

				// AudioService gets the expanded playlist. currentPlaylist switches to it just
				// below.
				if (newPlaylist != null) AudioService.onPlaylistExpanded(newPlaylist);
				// Publish the newly expanded playlist
				if (newPlaylist != null) {
					Intent reply = new Intent();
					reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field changes only after AudioService has been given the new
					// playlist and before the reply is sent.
					currentPlaylist = newPlaylist;
					reply.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcaster.sendBroadcast(reply);
				}

				// If requested, save the newly expanded playlist.
				if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// SAVING is written before the checks in savePlaylist, so a request with no current
			// playlist or no filename moves from SAVING to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final Playlist playlist = getCurrentPlaylist();
			final String	 filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, before they are queued for onHandleIntent(),
		// so that running work can be stopped right away.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing in this code resets cancelled, so once set, later load or expand requests
			// handled by this same instance also end as cancelled.
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();

			// stopSelf() without a start id stops the service regardless of queued requests, which
			// leads to onDestroy; the running step ends early only by honoring the flags set
			// above.
			stopSelf();
		}

		// The cancel intent is still passed on and queued, but onHandleIntent has no branch for
		// ACTION_CANCEL, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

};
