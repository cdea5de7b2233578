/*
 * Runs playlist work as queued intents on the IntentService worker thread, one at a time. LOAD
 * reads a file into the static currentPlaylist, EXPAND builds a new playlist from currentPlaylist
 * plus four resource string arrays and replaces it, and SAVE writes currentPlaylist to a file.
 * Each step stores a status through setStatus, which the static is* helpers read back, and ends
 * with a success broadcast or an error broadcast carrying that status. EXPAND and SAVE act on
 * whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist must come first. CANCEL arrives
 * on the main thread and sets volatile fields that the worker checks.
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
 * This class loads playlists from a file, expands them from resource arrays
 * and saves them to a file, all on a background thread. The current status is
 * kept in SharedPreferences and results are sent as local broadcasts.
 */
public class Audio539591_PlaylistManager extends IntentService {
	/**
	 * Every broadcast action name below begins with this prefix text followed by "broadcast.", so
	 * getActionPrefix lets receivers match all of them.
	 */
	private static final String ACTION_PREFIX =
		"com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.";
	private static final String ACTION_PLAYLIST_LOADED_BROADCAST =
		"com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST =
		"com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST =
			"com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED_BROADCAST =
			"com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR_BROADCAST =
			"com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.broadcast.ERROR";

	/**
	 * The volatile fields are shared across threads: the worker writes status, loader and expander
	 * while onStartCommand and onDestroy read them on the main thread, and cancelled is written on
	 * the main thread and read by the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager
		broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX =
		"com.pelsara.nada.dering.lucu.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	private static final String
		EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	/**
	 * Static, so it outlives each service instance and is shared with the static accessors; LOAD
	 * and EXPAND replace it, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFS_NAME = 
		"com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager";
	/**
	 * The value stored under this key is the PlaylistStatus constant name as text.
	 */
	private static final String PREFS_KEY_STATUS = "STATUS";

	public Audio539591_PlaylistManager() {
		super("Audio539591_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist, so a loaded file
	 * is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(
			Context context, String filename) {
		Intent result = new Intent(
			ACTION_LOAD,
			null, context, Audio539591_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Returns the loaded playlist, or null for a stale, missing, failed or cancelled load, after
	 * storing the matching status; a FRESH load is also handed to AudioService before it returns.
	 */
	private Playlist loadPlaylist(
			String filename, long maxAgeMillis) {
		Playlist result = null;
		this.loader =
			new Playlist.PlaylistLoader();
		if(this.loader != null) {
			try {
				// The time is taken before load, so the time spent reading the file does not count
				// toward the playlist's age.
				long now =
					System.currentTimeMillis();
				this.loader.load(
						this, filename);
				if(!this.loader.isCancelled()
					&& !this.loader.isFailed()) {
					long age =
						now - this.loader.timestamp;
					// Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000
					// ms before now, age is 90,000,000, which is over the limit, so the result is
					// STALE. A timestamp after now gives a negative age and is also STALE. A
					// maxAgeMillis of 0 or less skips the check.
					if(maxAgeMillis > 0
						&& (age < 0
							|| age > maxAgeMillis)) {
						setStatus(
								PlaylistStatus.STALE);
						result = null;
					}
					else {
						result =
							this.loader.getPlaylist(this);
						setStatus(
								PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else {
					// A cancelled load changes no status here, so the caller's LOADING status
					// stays in place. A failed one stores ERROR_LOADING.
					if(this.loader.isFailed())
						setStatus(
								PlaylistStatus.ERROR_LOADING);
					result = null;
				}
			}
			catch(
				FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this handler must stay
				// before the IOException one for a missing file to be reported as NOT_FOUND rather
				// than ERROR_LOADING.
				setStatus(
						PlaylistStatus.NOT_FOUND);
				result = null;
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(
						PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}
		return result;
	}

	static PlaylistStatus readStatus(
		ContextWrapper sourceContext)
	{
		// the last status stored by any instance of this service
		PlaylistStatus result =
				PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				sourceContext.getSharedPreferences(
					PREFS_NAME, Context.MODE_PRIVATE);
		// When nothing has been stored yet, the result stays UNKNOWN.
		if(sharedPreferences != null
			&& sharedPreferences.contains(
				PREFS_KEY_STATUS))
		{
			String statusString = sharedPreferences.getString(
				PREFS_KEY_STATUS,
				PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored text is not a PlaylistStatus constant name, so renaming a
			// constant breaks statuses already stored.
			result = PlaylistStatus.valueOf(statusString);
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(
			Playlist value) {
		currentPlaylist = value;
	}	
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise, or if save throws
	 * IOException, it stores ERROR_SAVING and sends an error broadcast with the filename, which
	 * may be null.
	 */
	private void savePlaylist(
			Playlist playlist,
			String filename) {
		if(playlist != null
			&& filename != null
			&& ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(
					playlist);
			if(this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent =
					new Intent();
				intent.setAction(
					ACTION_PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(
					Intent.CATEGORY_DEFAULT);
				intent.putExtra(
					EXTRA_FILENAME,
					filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the shared error path below, which every failure falls
				// through to.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(
				PlaylistStatus.ERROR_SAVING);
		this.broadcastError(
			filename, null);
	}

	/**
	 * The status is kept both in the field and in SharedPreferences. The static helpers read
	 * only the stored copy.
	 */
	private void setStatus(
			PlaylistStatus value)
	{
		this.status = value;
		SharedPreferences sharedPreferences =
			getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(
					PREFS_KEY_STATUS,
					value.name());
				// commit writes synchronously, so once setStatus returns, a readStatus from
				// another component sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as EXTRA_STATUS, so callers store the failure status first.
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(
		String filename,
		String playlistId)
	{
		Intent intent =
			new Intent();
		intent.setAction(
			ACTION_ERROR_BROADCAST);
		intent.addCategory(
				Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			EXTRA_STATUS,
			this.status.name());
		if(filename != null) {
			intent.putExtra(
				EXTRA_FILENAME,
				filename);
		}
		if(playlistId != null) {
			intent.putExtra(
				EXTRA_PLAYLIST_ID,
				playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Indicates whether a playlist is currently being expanded
	 * @param sourceContext will be used to read SharedPreferences
	 * @return boolean
	 */
	static boolean isExpanding(
		ContextWrapper sourceContext)
	{
		return readStatus(sourceContext) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(
		ContextWrapper sourceContext)
	{
		PlaylistStatus status = readStatus(sourceContext);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(
		ContextWrapper sourceContext)
	{
		PlaylistStatus status = readStatus(sourceContext);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override 
	public void onCreate() {
		super.onCreate();
		// Created here because onHandleIntent, which sends every broadcast, runs only after
		// onCreate.
		this.broadcastManager =
			LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a running save is left to finish
		if(this.status != PlaylistStatus.SAVING
			&& this.loader != null
			&& (this.loader.isLoading() || this.loader.isParsing()))
		{
			// Marking the loader cancelled lets the load in progress stop early; the expander is
			// cancelled below in the same way while it is expanding or building.
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(this.expander != null
			&& (this.expander.isExpanding()
				|| this.expander.isBuilding()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions. The extras carry the
	 * file name, the maximum age of a stored playlist and the resource IDs
	 * of the arrays used to expand the playlist. The result of each action
	 * is sent as a local broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Intent loadedIntent,
					notLoadedIntent;
				// Stored before the filename check, so isLoadingOrExpanding reports true for the
				// whole request; the outcome below then replaces it.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// one day unless given
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				Playlist reloaded;
				if(filename != null
						&& ! "".equals(filename)) {
					reloaded =
						loadPlaylist(
							filename,
							maxAgeMillis);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked before the result, so a playlist loaded just before a
				// cancel request is not made current, and the request is reported as
				// CANCELLED_LOADING.
				if(this.cancelled
					|| ((this.loader != null)
					&& this.loader.isCancelled())
					|| ((this.expander != null)
					&& this.expander.isCancelled()))
				{
					setStatus(
							PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				if(reloaded != null) {
					if(reloaded != null) {
						// post the success intent to the broadcast receiver
						loadedIntent =
							new Intent();
						loadedIntent.setAction(
							ACTION_PLAYLIST_LOADED_BROADCAST);
						loadedIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
						// Made current before broadcasting, so a receiver that calls
						// getCurrentPlaylist sees the new playlist.
						currentPlaylist =
								reloaded;
						loadedIntent.putExtra(
							EXTRA_FILENAME,
							filename);
						loadedIntent.putExtra(
							EXTRA_PLAYLIST_ID,
							reloaded.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else {
					// post the not-loaded intent to the broadcast receiver
					notLoadedIntent =
						new Intent();
					notLoadedIntent.setAction(
						ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
					notLoadedIntent.addCategory(
						Intent.CATEGORY_DEFAULT);
					// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, as stored by
					// loadPlaylist.
					notLoadedIntent.putExtra(
						EXTRA_STATUS,
						this.status.name());
					notLoadedIntent.putExtra(
						EXTRA_FILENAME,
						filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Reads the static playlist at the moment this request is handled, so a later load
				// or expand does not change what this request saves.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(
					playlist,
					filename);
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist result = null;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if(playlist == null) {
					setStatus(
							PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// expand the current playlist
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs both the flag and a filename that is not empty;
				// savePlaylist separately rejects a null filename with ERROR_SAVING.
				final boolean mustSaveAfter = !("".equals(filename))
						&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false);
				if(this.cancelled) {
					setStatus(
						PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				if(playlist != null) {
					Resources res =
						getResources();
					if(res != null) {
						expander =
							new Playlist.PlaylistExpander(
								playlist.id,
								playlist.title);
						if(expander != null) {
							String[] files =
								res.getStringArray(filesResId);
							String[] titles =
								res.getStringArray(titlesResId);
							String[] descriptions =
								res.getStringArray(descriptionsResId);
							String[] trackTypes =
								res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the id and title passed to the
							// constructor and copies these four fields from the source playlist,
							// while its entries are built from the resource arrays.
							expander.creator =
									playlist.creator;
							expander.version =
									playlist.version;
							expander.description =
									playlist.description;
							expander.extras =
									playlist.extras;
							result =
								expander.expand(
									files,
									titles,
									descriptions,
									trackTypes)
								.build();
						}
					}
				}
				// A cancel during expansion wins over a built result, so that result is neither
				// made current nor saved.
				if(expander != null
					&& expander.isCancelled())
				{
					setStatus(
						PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				if(result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded result.
					AudioService.onPlaylistExpanded(result);
					if(result != null) {
						// post the success intent to the broadcast receiver
						Intent expandedIntent =
							new Intent();
						expandedIntent.setAction(
							ACTION_PLAYLIST_EXPANDED_BROADCAST);
						expandedIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
						// Replaces the loaded playlist, so a later SAVE request writes the
						// expanded one.
						currentPlaylist =
								result;
						expandedIntent.putExtra(
							EXTRA_PLAYLIST_ID,
							result.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving moves the stored status on from EXPANDED to SAVING and then to SAVED
					// or ERROR_SAVING, and sends its own broadcast.
					if(mustSaveAfter)
					{
						savePlaylist(
								result,
								filename);
					}
				}
				else {
					setStatus(
							PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	// cancel requests are handled here, on the calling thread, so they can
	// interrupt the work running in onHandleIntent
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// Written on the main thread while onHandleIntent may be running; the worker
				// checks it after loading and before expanding.
				cancelled = true;
				if(this.loader != null) {
					this.loader.state =
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is passed to the superclass, which queues it for
		// onHandleIntent, where CANCEL does nothing.
		return super.onStartCommand(
			intent, flags, startId);
	}
}
