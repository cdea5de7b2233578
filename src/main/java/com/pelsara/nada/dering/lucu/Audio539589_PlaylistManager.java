package com.pelsara.nada.dering.lucu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.pelsara.nada.dering.lucu.Playlist.PlaylistExpander;
import com.pelsara.nada.dering.lucu.Playlist.PlaylistLoader;
import com.pelsara.nada.dering.lucu.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles one queued request at a time on a worker thread. Cancel requests are also seen in
 * onStartCommand on the main thread, so they can stop work already running. The status is kept in
 * shared preferences so the static helpers can read it from any context.
 */
public class Audio539589_PlaylistManager extends IntentService {
	// actions handled by this service
	static final String ACTION_LOAD = "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.pelsara.nada.dering.lucu.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// broadcasts sent by this service
	static final String BROADCAST_PLAYLIST_LOADED = "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.broadcast.ERROR";

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The static playlist stored in memory. */
	private static Playlist currentPlaylist = null;

	public Audio539589_PlaylistManager() {
		super("Audio539589_PlaylistManager");
	}

	/**
	 * Creates an intent that asks this service to load the given playlist file,
	 * whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
		// accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio539589_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null if the load is cancelled, fails, is stale, finds no file or hits an IO error.
	 * On cancel or failure the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String Filename, long MaxAgeMilliSeconds) {
		Playlist playlist = null;
		// current time in milliseconds
		long now;
		// age of the playlist file
		long age;

		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// must go before the playlist is loaded
				now = System.currentTimeMillis();

				// will throw FileNotFoundException if the file does not exist
				playlistLoader.load(this, Filename);

				if (playlistLoader.isCancelled()) {
					// the read has been cancelled
					return playlist;
				}

				// reading the file failed
				if (playlistLoader.isFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					setStatus(status);
					return playlist;
				}

				// check the age of the file
				age = now - playlistLoader.timestamp;
				// The age check only applies when the max age is above 0. For example, with a max
				// age of 86400000 and a timestamp 90000000 ms before now, the file is STALE. A
				// timestamp in the future gives a negative age, which also counts as STALE.
				if (MaxAgeMilliSeconds > 0 && (age < 0 || age > MaxAgeMilliSeconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// process the file read
				playlist = playlistLoader.getPlaylist(this);

				// FRESH is stored before the audio service gets the playlist.
				setStatus(PlaylistStatus.FRESH);
				// hand the new playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				// The status set here is the reason onHandleIntent sends in the not-loaded
				// broadcast.
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			}
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored name no longer matches a PlaylistStatus constant, so renaming a constant
	 * affects values that are already stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper
				.getSharedPreferences("com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager",
						Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * This prefix matches the ACTION_ and BROADCAST_ constants, but not the EXTRA_ keys, which
	 * lack the Audio539589 segment.
	 */
	public static String getActionPrefix() {
		return "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
	 * Success ends in SAVED plus a saved broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader!=null) {
			try	{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast that the playlist has been saved successfully
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				// Broadcasts the Intent to receivers in this app.
				broadcaster.sendBroadcast(broadcast);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so the new status is on disk before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// store the status in shared preferences
		SharedPreferences settings = getSharedPreferences(
				"com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings!=null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed!=null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the current status field, so setStatus must run before this
	 * call.
	 */
	private void broadcastError(String filename, String PlaylistID) {
		// filename and playlist ID are only added when not null
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)
			broadcast.putExtra(EXTRA_FILENAME, filename);

		if (PlaylistID!=null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, PlaylistID);

		// Broadcasts the Intent to receivers in this app.
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status, not this instance's field, so they work without a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; 
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is saving is not cancelled, so a save that has started is allowed to finish
	 * writing.
	 */
	@Override
	public void onDestroy() {
		// cancel reading or writing the playlist file, if still doing so
		if (this.status != PlaylistStatus.SAVING && playlistLoader!=null)
			if (playlistLoader.isLoading() || playlistLoader.isParsing())
				playlistLoader.state = LoaderState.CANCELLED;

		// cancel expanding the playlist, if still doing so
		if (playlistExpander!=null)
			if (playlistExpander.isExpanding() || playlistExpander.isBuilding())
				playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only
	 * one Intent is processed at a time.
	 * 
	 * @param intent the Intent that started the service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// load the playlist
				status = PlaylistStatus.LOADING;
				setStatus(status);
				// 86400000 ms is 24 * 60 * 60 * 1000, one day. createLoadIntent passes 0 to skip
				// the age check.
				final String Filename = intent.getStringExtra(EXTRA_FILENAME);
				// by default we do not want a playlist older than 1 day
				final long MaxAgeMilliSeconds = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (Filename==null || "".equals(Filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(Filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(Filename, MaxAgeMilliSeconds);
					// Cancellation is checked before the result. A cancelled request reports
					// CANCELLED_LOADING even if a playlist was returned. Once cancelled is set it
					// stays true for this service instance.
					if (cancelled ||
							(playlistLoader!=null && playlistLoader.isCancelled()) ||
							(playlistExpander!=null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(Filename, null);
					}
					else if (playlist!=null) {
						// currentPlaylist is set before the broadcast goes out, so receivers can
						// read it through getCurrentPlaylist.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// keep the playlist in memory
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, Filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Broadcasts the Intent to receivers in this app.
						broadcaster.sendBroadcast(broadcast);
					}
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status names the reason: STALE, NOT_FOUND or ERROR_LOADING, or
						// LOADING when the loader was cancelled.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, Filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist kept in memory, so a load must have succeeded
				// first.
				final Playlist playlist = Audio539589_PlaylistManager.currentPlaylist;
				if (playlist!=null) {
					// keep the playlist ID, in order to insert it
					// in any error intents
					final String playlistID = playlist.id;
					Resources resources;
					// All four resource IDs default to 0. getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, so every ID must
					// be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// default to false, so not specifying anything does not trigger
					// an (unwanted) save operation
					boolean save = false;
					// A null filename passes this test. If saving is requested with it,
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist newPlaylist = null;
					if (cancelled) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistID);
						return;
					}
					else if (playlist!=null) {
						resources = getResources();
						if (resources!=null) {
							// create an expander for this playlist
							playlistExpander = new PlaylistExpander(playlist.id, playlist.title);

							if (playlistExpander!=null) {
								String[] Files = resources.getStringArray(filesResId);
								String[] Titles = resources.getStringArray(titlesResId);
								String[] Descriptions = resources.getStringArray(descriptionsResId);
								String[] TrackTypes = resources.getStringArray(trackTypesResId);
								// copy the remaining properties of the playlist
								playlistExpander.description = playlist.description;
								playlistExpander.creator = playlist.creator;
								playlistExpander.extras = playlist.extras;
								playlistExpander.version = playlist.version;
								newPlaylist = playlistExpander.expand(Files, Titles, Descriptions, TrackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion is never
					// reported as expanded.
					if (playlistExpander!=null && playlistExpander.isCancelled()) {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistID);
					}
					else if (newPlaylist!=null) {
						status = PlaylistStatus.EXPANDED;
						setStatus(status);

						// tell the audio service which playlist has been expanded
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist!=null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// keep the playlist in memory
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							// Broadcasts the Intent to receivers in this app.
							broadcaster.sendBroadcast(broadcast);
						}

						// Saving runs after the expanded broadcast, so the status moves from
						// EXPANDED to SAVING to SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(newPlaylist, filename);
					}
					else {
						status = PlaylistStatus.ERROR_EXPANDING;
						setStatus(status);
						broadcastError(null, playlistID);
					}
				}
				else {
					status = PlaylistStatus.ERROR_EXPANDING;
					setStatus(status);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// If nothing has been loaded, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio539589_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here, cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy. The cancel intent is still passed on and reaches the empty branch in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is set first so the worker sees it as soon as the loader or expander
				// returns.
				cancelled = true;
				// stop reading the source
				if (playlistLoader!=null)
					playlistLoader.state = LoaderState.CANCELLED;
				if (playlistExpander!=null)
					playlistExpander.cancel();
				// stop the service
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
