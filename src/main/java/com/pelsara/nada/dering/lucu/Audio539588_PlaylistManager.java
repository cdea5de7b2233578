/*
 * Runs playlist work on a background thread, one queued intent at a time: load a playlist file,
 * expand the cached playlist with tracks from string-array resources, or save it. Each outcome is
 * sent as a local broadcast. Progress is also written as a status name to private
 * SharedPreferences, so the static helpers can read it from any context. A loaded or expanded
 * playlist is kept in a static cache and passed to AudioService. Cancel intents are handled in
 * onStartCommand on the main thread. There they flag the shared volatile fields and stop the
 * running loader or expander while onHandleIntent is still busy.
 */
package com.pelsara.nada.dering.lucu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539588_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = "com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_FILENAME = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	public static String getActionPrefix() {
		return "com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.";
	}

	/**
	 * Zero means no age limit: loadPlaylist checks staleness only when the requested max age is
	 * greater than this.
	 */
	public static final long NO_MAX_AGE_MILLISECS = 0;
	/**
	 * Default max age when a load intent lacks EXTRA_MAX_AGE_MILLISECS: 24 × 60 × 60 × 1000 ms.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000;
	
	/**
	 * Static, so it outlives one service instance. Load and expand replace it, the save action
	 * writes it out, and other code reads it through getCachedPlaylist.
	 */
	private static Playlist cachedPlaylist = null;
	
	/**
	 * In-memory copy of the status that setStatus also persists. Broadcasts put its name in
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent; volatile makes the write visible across them.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Held in a field rather than a local so a cancel or onDestroy can reach the loader in use.
	 * Saving reuses this same field.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	private LocalBroadcastManager broadcaster;
	
	public Audio539588_PlaylistManager() {
		super("Audio539588_PlaylistManager");
	}
	
	/**
	 * Passes NO_MAX_AGE_MILLISECS, so a load started this way accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio539588_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE_MILLISECS);
		return intent;
	}
	
	/**
	 * The static status checks read the persisted value, so they work even when no service
	 * instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Status is stored in SharedPreferences. Thus, status can even be retrieved in case service was destroyed and restarted,
	 * or in case an instance of this class has not yet been created.
	 * @return the current value of Audio539588_PlaylistManager's status field, read from SharedPreferences
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// The stored string must be a PlaylistStatus name, or valueOf throws.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	
	static void setCachedPlaylist (Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * IntentService calls this on the main thread before it queues the intent. A cancel can
	 * therefore stop the work running in onHandleIntent instead of waiting behind it. The queued
	 * cancel intent then does nothing.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Stop loading (file/resource).
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				// Stop expanding.
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service also runs onDestroy, which cancels again if work is still
				// active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Mark as cancelled, in case loading or expanding is still in progress.
		if (status != PlaylistStatus.SAVING) {
			// Saving also uses the loader field. Skipping it while status is SAVING keeps a
			// destroy from cancelling a write.
			if (loader != null && (loader.isLoading() || loader.isParsing())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra falls back to one day; createLoadIntent always sets zero instead.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					// Indicate error. 
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast error.
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMS);
				
				// A cancel may have arrived while loadPlaylist ran. CANCELLED_LOADING then
				// overwrites whatever status loadPlaylist stored.
				if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					// Indicate error. 
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Broadcast error.
					broadcastError(filename, null);
					return;
				}
				
				if (playlist == null) {
					// Broadcast 'not loaded.' This is not necessarily an 'error'; i.e., a file may
					// not exist, because it has yet to be saved.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: NOT_FOUND, STALE or
					// ERROR_LOADING as set by loadPlaylist.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					
					return;
				}
				
				if (playlist != null) {
					// Broadcast results. 
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The cache is set before the broadcast, so receivers calling
					// getCachedPlaylist see the new playlist.
					cachedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static cache is read once into a local, so a later replacement doesn't
				// change this run.
				Playlist currentPlaylist = cachedPlaylist;
				
				// Cannot proceed without a playlist. 
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					return;
				}
				String playlistId = currentPlaylist.id;
	
				// Missing resource ids default to 0 and are passed straight to getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				 
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saving needs both a non-empty filename and the extra set to true. savePlaylist
				// also rejects a null or empty name.
				boolean saveAfterExpanding = false;
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				// Expand.
				Playlist expandedPlaylist = null;
				// A cancel received before expansion starts ends the run here with the playlist id
				// in the error broadcast.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// Broadcast error.
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else {
					if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Create new PlaylistExpander instance with properties of current playlist. 
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] trackFiles = res.getStringArray(filesResId);
								String[] trackTitles = res.getStringArray(titlesResId);
								String[] trackDescriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copies the current playlist's metadata onto the expander, so the
								// expanded playlist keeps its id, title, description, creator,
								// version and extras.
								Playlist.PlaylistExpander newExpander = expander;
								newExpander.description = currentPlaylist.description;
								newExpander.creator = currentPlaylist.creator;
								newExpander.version = currentPlaylist.version;
								newExpander.extras = currentPlaylist.extras;

								// The four arrays are passed together as track files, titles,
								// descriptions and types.
								expandedPlaylist = newExpander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
				}
				
				// Checked after expand and build return, since a cancel may have landed during
				// them.
				if (expander != null && (expander.isCancelled())) {
					// Indicate error. 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// Broadcast error.
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before the broadcast is sent and before the cache is
					// replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
				
					if (expandedPlaylist != null) {

						// Broadcast results. 
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
						cachedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcaster.sendBroadcast(broadcastIntent);
					}
	
					// savePlaylist sets its own statuses, so after saving the final status is
					// SAVED or ERROR_SAVING rather than EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);						
					}
				}
				else {
					// Indicate error. 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast error.
					broadcastError(null, playlistId);
				}
								
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is cached. With no cached playlist or an empty filename,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(cachedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Returns the playlist only when loading succeeded and it is fresh enough. Every null result
	 * leaves a status for the caller's broadcast. A failed load stores ERROR_LOADING, a too-old
	 * file STALE, FileNotFoundException NOT_FOUND and other IOException ERROR_LOADING. A cancelled
	 * load leaves LOADING unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		
		boolean notFound = false;
		boolean error = false;

		try {
			// Retrieve playlist. 
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			// If loading cancelled, stop without setting a failure status. A failed load stores
			// ERROR_LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// Example: with maxAgeMS 86400000 and a timestamp 90000000 ms ago, age exceeds the
			// limit and STALE is returned. A negative age (timestamp in the future) is stale too.
			long millisecondsSinceLoaded = now - loader.timestamp;
			if (maxAgeMS > NO_MAX_AGE_MILLISECS && (millisecondsSinceLoaded < 0 || millisecondsSinceLoaded > maxAgeMS)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);	
			setStatus(PlaylistStatus.FRESH);
			
			AudioService.onPlaylistLoaded(playlist);
			
			return playlist;
		} catch (FileNotFoundException e) {
			notFound = true;
		} catch (IOException ex) {
			ex.printStackTrace();
			error = true;
		}
		if (notFound) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} else {
			if (error) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Every failure ends in ERROR_SAVING plus an error broadcast: a null playlist, a null or empty
	 * filename, or an IOException. The SAVING status set first keeps onDestroy from cancelling the
	 * loader during the write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Save. 
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
	
				// Broadcast success.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Indicate error. 
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast error.
		broadcastError(filename, null);
		return;
	}
	
	/**
	 * The field is updated first. commit then writes synchronously, so readStatus in any context
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(PREFS_KEY_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The current status name is always included. Filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}
}
