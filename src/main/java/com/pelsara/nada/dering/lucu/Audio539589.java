/*
 * Shows one audio playlist with transport controls and drives playback by sending start intents to
 * a bound AudioService, while a bound AudioCacheService tracks downloaded copies of tracks. The
 * playlist is either built at once from resource arrays or produced by the
 * Audio539589_PlaylistManager service. That service reports back through local broadcasts, and
 * PlaylistManagerReceiver then reads the result from the manager's static current-playlist slot,
 * hands it to the player service and redraws the list. Player state comes back as broadcasts to
 * AudioServiceReceiver, which updates the title, seek bar, buttons and rows. Service bindings and
 * receivers are set up in onStart and released in onStop. Shuffle and repeat modes persist in
 * shared preferences that every caller reads back through getShuffleMode and getRepeatMode.
 */
package com.pelsara.nada.dering.lucu;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and as the PlaylistAdapter listener for row
 * taps and row context menus, so every user command ends up in onClick, onTrackSelected or
 * onContextItemSelected.
 */
public class Audio539589 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistActionListener
{
	private static boolean flagEnabled = true;
	/**
	 * Shared by all instances of this activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static final String EVENT_TYPE = "Audio";
	/**
	 * Base name of the saved playlist file, given to the playlist manager in the load, save and
	 * expand intents and to the pending load intent built for download-then-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio539589_playlist.json";
	/**
	 * Name given to every playlist expander built here, both the static resource playlist and the
	 * template passed to expandPlaylist.
	 */
	private static final String PLAYLIST_CACHE_PATH = "Audio539589/playlist_981084_616434_539589";
	/**
	 * Codes 1 and 2, plus the literal 3 used for alarms, serve both as permission request codes
	 * and as the pendingRequestCode that setRingtoneWithPermission maps to a RingtoneManager type;
	 * 50 is the activity request code for the write-settings screen.
	 */
	private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_EDIT_SETTINGS = 50;

	private int toolbarColor;
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it and the share
	 * actions use it for their fallback text.
	 */
	int appNameId = -1;
	/**
	 * Root view of dialog 2, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState to fill sections and save the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text; saved only while dialog 2 is open, reset to 0 whenever
	 * new info is filled, and applied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo text fields feed dialog 2; fillTrackInfo writes them, onSaveInstanceState and
	 * onCreate carry them across recreation, and an empty or null field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is in progress; set before showDialog(3), cleared when the dialog is
	 * filled, cancelled or the activity is destroyed, and saved under "GettingTrackInfo" so a
	 * recreated activity knows a lookup was running.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Stream URL compared by isNewTrackUrl; a stream whose URL equals it skips the metadata lookup
	 * and opens dialog 2 with empty stream info. Saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * True when Playlist.isExpandable reports the resource arrays need expanding; gates the reload
	 * in onRestart and the playlist save in onStop.
	 */
	private boolean playlistExpandable;
	private boolean shareMenuAllowed = true;
	/**
	 * Set when the busy state is requested before the refresh menu item exists, so
	 * onCreateOptionsMenu can replay it; saved as "StartProgressWhenActionReady".
	 */
	private boolean refreshAnimating;
	/**
	 * True while dialog 2 is meant to be open; cleared by its OK and cancel, and checked by
	 * onPrepareDialog before filling any view.
	 */
	boolean showingTrackInfo;
	/**
	 * Request code and track index carried across the permission dialog, the system permission
	 * request and the write-settings screen; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; compared
	 * against R.string.no_track to decide whether a service title may replace it, and saved as
	 * "StatusText".
	 */
	private String statusText;
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private MenuItem refreshMenuItem;
	private Toast toast = null;
	/**
	 * Both colors start at the same fixed value and stay equal until applyThemeColors derives them
	 * from the toolbar theme or swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Keeps the refresh item in the options menu; true for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefreshAction;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * serviceBound becomes true only in onServiceConnected; serviceBindPending is set as soon as
	 * bindService is issued so onStart does not bind twice. onStop unbinds when either is set and
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * These four flags decide which row context entries are offered and acted on; all start true
	 * and nothing in this class changes them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Visibility the next blinker tick applies to the current-time label; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it from lookup
	 * callbacks run there after the current call returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Auto-play requests waiting for both the service and the playlist; pendingAutoPlayTrack comes
	 * from the "AutoPlayTrack" intent extra and -1 means none. Whichever of onServiceConnected or
	 * refreshPlaylistView first finds both ready consumes them.
	 */
	private boolean pendingAutoPlay;
	private int pendingAutoPlayTrack = -1;
	private AudioService audioService;
	/**
	 * Player binding; on connect it unwraps the service from the binder, refreshes the controls,
	 * then reconciles its playlist with the service's and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName comp, IBinder binder )
		{
			// The binder is an AudioCacheBinder holding a reference to its service; the reference
			// can give null, which the checks that follow allow for.
			audioService = (AudioService) ((AudioCacheBinder) binder).serviceReference.get();
			serviceBound = true;

			Playlist musicPlaylist;
			PlaylistAdapter playlistAdapter;

			// Runs before the playlist handoff, so the controls first reflect whatever the service
			// already plays.
			updatePlayerControls();
			if ( audioService != null )
			{
				// A paused service on this playlist makes the current time blink, as the Paused
				// broadcast would.
				if ( isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused )
				{
					if ( blinker != null )
					{
						blinker.start();
					}
				}
			}

			if ( playlist != null && audioService != null )
			{
				musicPlaylist = audioService.getPlaylist();
				// With no playlist in the service, ours is handed over from position 0 with no
				// pending resume. When the service holds an equal playlist, this activity adopts
				// the service's instance so both share one object and its current index; any other
				// playlist in the service is left alone.
				if ( musicPlaylist == null || musicPlaylist.size() == 0 )
				{
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setResumePending( false );
				}
				else if ( playlist.isSameAs( musicPlaylist ) )
				{
					// Take over the playlist the service already holds
					playlist = musicPlaylist;
					audioService.startPosition = 0;
					audioService.setResumePending( false );
					playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if ( playlistAdapter != null )
					{
						playlistAdapter.setPlaylist( musicPlaylist );
					}
				}

				// An explicit track index wins over plain auto-play, and both are cleared so the
				// request plays once. Example: AutoPlayTrack 3 plays track 3 even if
				// pendingAutoPlay is also set.
				if ( pendingAutoPlayTrack >= 0 )
				{
					playTrackAt( pendingAutoPlayTrack );
					pendingAutoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if ( pendingAutoPlay )
				{
					// Start playing first track
					playTrackAt( 0 );
					pendingAutoPlay = false;
				}
			}

			// Icons are redrawn from the stored preferences, not from the service's playlist.
			updateShuffleIcon( getShuffleMode() );
			updateRepeatIcon( getRepeatMode() );
		}

		@Override
		public final void onServiceDisconnected( ComponentName comp )
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioCacheControl serviceHolder;

	/**
	 * Cache binding; each connection points the cache service at its files and starts one
	 * reconciliation pass over the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName comp, IBinder binder )
		{
			cacheService = (AudioCacheService) ((AudioCacheBinder) binder).serviceReference.get();
			cacheBound = true;
			// The cache service switches to audio_cache.dat and then merges Audio539589_cache.dat,
			// in that order, before the update task reads any record.
			cacheService.switchFile( "audio_cache.dat" );
			cacheService.mergeFile( "Audio539589_cache.dat" );
			// Bring the cache records in line with the files and the player
			updateTask = new UpdateCacheTask();
			// The task reads the activity's playlist, services and file checks through this field,
			// so it must be set before execute; onStop cancels the task, and since onStart binds
			// again each start runs a new pass.
			updateTask.activity = Audio539589.this;
			updateTask.execute();
		}

		@Override
		public final void onServiceDisconnected( ComponentName comp )
		{
			cacheBound = false;
			serviceHolder = null;
		}
	};

	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Each tick flips the current-time label between visible and invisible; blinker.start() runs
	 * on pause and stopBlinking() stops it and leaves the label visible.
	 */
	private TimedBlinker blinker = new TimedBlinker( new Runnable()
	{
		@Override
		public final void run()
		{
			if ( currentTimeView != null )
			{
				if ( blinkVisible )
				{
					currentTimeView.setVisibility( View.VISIBLE );
				}
				else
				{
					currentTimeView.setVisibility( View.INVISIBLE );
				}
				blinkVisible = !blinkVisible;
			}
		}
	} );

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Polls the service once a second while it plays: it sets the seek bar and time label, showing
	 * 0:00 for a position of -1, and reposts itself only while isPlaying is true, so the loop ends
	 * by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			int seekPos;

			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					seekPos = audioService.getCurrentPosition();
					if ( seekPos != -1 )
					{
						seekBar.setProgress( seekPos );
						setCurrentTimeText( TimeFormat.format( seekPos ) );
					}
					else
					{
						seekBar.setProgress( seekPos );
						setCurrentTimeText( "0:00" );
					}

					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( this, 1000L );
					}
				}
			}
		}
	};

	/**
	 * Background pass that brings each playlist item's cache record in line with the files on disk
	 * and with the player's current track, and reports whether any record changed so onPostExecute
	 * can redraw the list.
	 */
	final class UpdateCacheTask extends AsyncTask
	{
		Audio539589 activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			boolean updated = false;
			int index, count;
			boolean enableCaching;
			boolean autoQueue;
			boolean isPlayingThisPlaylist;
			AudioItem item, current;
			String url;
			boolean isCurrent;
			CacheItem cacheItem;
			CacheItem.CacheState cState;

			// Without a playlist or a bound cache service nothing is checked and the result is
			// false.
			if ( activity.playlist != null && activity.cacheService != null )
			{
				enableCaching = DownloadSettings.isEnabled();
				autoQueue = DownloadSettings.isAutoDownload();
				if ( activity.audioService != null )
				{
					// Tracks of another playlist are compared against AudioItem.none() rather than
					// null, so matches() always gets an item.
					isPlayingThisPlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
					if ( isPlayingThisPlaylist )
					{
						current = activity.audioService.getCurrentItem();
					}
					else
					{
						current = AudioItem.none();
					}

					count = activity.playlist.size();
					// Cancellation is checked per item; a cancelled pass still returns, but
					// onPostExecute ignores its result.
					for ( index = 0; index < count && !isCancelled(); index++ )
					{
						item = activity.playlist.getItem( index );
						if ( item != null )
						{
							url = item.uri;
							isCurrent = item.matches( current );

							if ( activity.cacheService.isKnown( url ) )
							{
								cacheItem = activity.cacheService.getItem( url );
								// A pinned entry counts as gone when caching is disabled, even if
								// its file still exists.
								if ( cacheItem.pinned )
								{
									if ( !(enableCaching && activity.isCachedFileAvailable( cacheItem.fileName )) )
									{
										// Cached file is gone, clear pending flag
										activity.cacheService.setDownloaded( url, false );
										updated = true;
									}
								}
								else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
								{
									// An unpinned DOWNLOADED entry is confirmed when caching is on
									// and its file exists, and reset to NONE otherwise; both paths
									// mark the pass as changed.
									if ( enableCaching && activity.isCachedFileAvailable( cacheItem.fileName ) )
									{
										activity.cacheService.setDownloaded( url, true );
									}
									else
									{
										activity.cacheService.setStatus( url, CacheItem.CacheState.NONE );
									}
									updated = true;
								}

								// With auto download on, a QUEUED record is submitted again, but
								// only for cacheable, non-stream items.
								cState = cacheItem.state;
								if ( autoQueue && cState == CacheItem.CacheState.QUEUED )
								{
									// Queued earlier, queue it again
									if ( item.isCacheable() && !item.type.isStream() )
									{
										activity.cacheService.downloadFile( item.uri );
									}
								}
								else if ( (cState == CacheItem.CacheState.PLAYING || cState == CacheItem.CacheState.STREAMING)
										&& (!isPlayingThisPlaylist || !isCurrent) )
								{
									// A record left in PLAYING or STREAMING that is not the
									// current track of this playlist is set to STOPPED, clearing
									// states left over from earlier playback.
									activity.cacheService.setStatus( url, CacheItem.CacheState.STOPPED );
									updated = true;
								}
							}

							// The current track's record follows the player even if the cache
							// service did not know its URL: playing gives STREAMING or PLAYING,
							// paused gives PAUSED.
							if ( isPlayingThisPlaylist && isCurrent )
							{
								// Update status of the current track
								if ( activity.audioService.isPlaying() )
								{
									if ( activity.audioService.isStreaming() )
									{
										cState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										cState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if ( !activity.audioService.isPaused() )
									{
										// Neither playing nor paused, for example stopped, leaves
										// this record untouched and does not set the changed flag.
										continue;
									}
									cState = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setStatus( url, cState );
								updated = true;
							}
						}
					}
				}
				else
				{
					// No audio service
					count = activity.playlist.size();
					// With no player service only the file checks run; no playback status is
					// written.
					for ( index = 0; index < count && !isCancelled(); index++ )
					{
						item = activity.playlist.getItem( index );
						if ( item != null )
						{
							url = item.uri;

							if ( activity.cacheService.isKnown( url ) )
							{
								cacheItem = activity.cacheService.getItem( url );
								if ( cacheItem.pinned )
								{
									// A pinned entry whose file is present needs no change, so it
									// is skipped without marking the pass as changed.
									if ( enableCaching && activity.isCachedFileAvailable( cacheItem.fileName ) )
									{
										continue;
									}
									activity.cacheService.setDownloaded( url, false );
								}
								else
								{
									// Unpinned entries in any state other than DOWNLOADED need no
									// file check.
									if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
									{
										continue;
									}
									if ( enableCaching && activity.isCachedFileAvailable( cacheItem.fileName ) )
									{
										activity.cacheService.setDownloaded( url, true );
									}
									else
									{
										activity.cacheService.setStatus( url, CacheItem.CacheState.NONE );
									}
								}
								// Reached only after one of the setters above ran.
								updated = true;
							}
						}
					}
				}
			}
			return new Boolean( updated );
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			// Runs on the main thread; the whole list is redrawn only when the pass finished and
			// changed at least one record.
			if ( !isCancelled() && (Boolean) result && activity.recyclerView != null )
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private UpdateCacheTask updateTask;

	/**
	 * Stores the request before any dialog, since permission and dialog results arrive later and
	 * read the pending fields. Without storage write permission it shows a rationale or requests
	 * it at once, and the answer arrives in onRequestPermissionsResult. With permission it maps
	 * the code to a RingtoneManager type and starts the service.
	 */
	private void setRingtoneWithPermission( int requestCode, int trackIndex )
	{
		int ringtoneType;

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if ( ContextCompat
				.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:

								// Reads the field rather than the parameter, since this click
								// arrives after the method has returned.
								ActivityCompat.requestPermissions( Audio539589.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode );
								break;

							case DialogInterface.BUTTON_NEGATIVE:

								// Both buttons share one listener, so negative and any other
								// button both drop the pending request.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							default:

								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						// Back or an outside tap drops the pending request too.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				} );
			}
			else
			{
				ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode );
			}
		}
		else
		{
			// Example: code 2 gives TYPE_NOTIFICATION and the literal 3 gives TYPE_ALARM; any
			// other code gives 0 and starts nothing.
			switch ( requestCode )
			{
				case PERMISSIONS_REQUEST_RINGTONE:

					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					break;

				case PERMISSIONS_REQUEST_NOTIFICATION:

					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					break;

				case 3:

					ringtoneType = RingtoneManager.TYPE_ALARM;
					break;

				default:

					ringtoneType = 0;
					break;
			}

			// None of the three RingtoneManager types is 0, so 0 safely marks an unknown code; the
			// pending fields are cleared on both paths.
			if ( ringtoneType != 0 )
			{
				startSetRingtoneService( trackIndex, ringtoneType );
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void loadPlaylistFile( long expiryTime )
	{
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
		// receiver expand the playlist. Callers pass a one-day max age normally and 0 when track
		// info is being restored.
		Intent loadIntent = new Intent( "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.action.LOAD", null, this, Audio539589_PlaylistManager.class );
		loadIntent.putExtra( "com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		loadIntent.putExtra( "com.pelsara.nada.dering.lucu.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryTime );
		startService( loadIntent );
	}

	/**
	 * Gets a representative String of a bunch of fields from an AudioItem
	 *
	 * @param item  item to describe
	 * @return      <code>String</code> description of the audio item
	 */
	private String buildNowPlayingText( AudioItem item )
	{
		String nowPlayingText;
		String title;
		String artist;
		String album;
		String year;
		boolean haveArtist, haveAlbum, haveYear;

		// Stays empty for a null item, but the return still wraps it in R.string.listening_to.
		nowPlayingText = "";
		if ( item != null )
		{
			if ( item.title != null && item.title.length() > 0 )
			{
				// We have a title
				title = item.title;
				artist = item.artist;
				album = item.album;
				year = item.year;

				if ( artist != null && artist.length() > 0 )
				{
					haveArtist = true;
				}
				else
				{
					haveArtist = false;
				}

				if ( album != null && album.length() > 0 )
				{
					haveAlbum = true;
				}
				else
				{
					haveAlbum = false;
				}

				if ( year != null && year.length() > 0 )
				{
					haveYear = true;
				}
				else
				{
					haveYear = false;
				}

				// Only non-empty parts join the parentheses, comma-separated in the order artist,
				// album, year. Example: title "Song", artist "A", no album, year "1999" gives
				// "Song (A, 1999)"; album "B" alone gives "Song (B)".
				nowPlayingText = title;
				if ( haveArtist || haveAlbum || haveYear )
				{
					nowPlayingText += " (";
					if ( haveArtist )
					{
						nowPlayingText += artist;
						if ( haveAlbum )
						{
							nowPlayingText += ", " + album;
						}
						if ( haveYear )
						{
							nowPlayingText += ", " + year;
						}
					}
					else if ( haveAlbum )
					{
						nowPlayingText += album;
						if ( haveYear )
						{
							nowPlayingText += ", " + year;
						}
					}
					else
					{
						if ( haveYear )
						{
							nowPlayingText += year;
						}
					}
					nowPlayingText += ")";
				}

				// A shareable URL follows after one space, giving "Song (A, 1999) " plus the URI.
				if ( item.isShareableUrl() )
				{
					// Append the stream URL
					if ( nowPlayingText.length() > 0 )
					{
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else
			{
				// No title, use the URL
				if ( item.uri != null && item.uri.length() > 0 )
				{
					// Without a title the URI stands alone, whether shareable or not.
					nowPlayingText = item.uri;
				}
			}
		}

		return getString( R.string.listening_to, nowPlayingText );
	}

	/**
	 * Writes the trackInfo fields for dialog 2 from the item and optional stream metadata; artist,
	 * album and year are always cleared, so those sections stay hidden when onPrepareDialog runs.
	 */
	private void fillTrackInfo( AudioItem item, ShoutcastInfo info )
	{
		String shoutcastInfo;
		String lineBreak;

		// null and the ShoutcastInfo.empty() sentinel both mean no stream metadata.
		if ( info != null && info != ShoutcastInfo.empty() )
		{
			// With metadata the title gets two line breaks and the now-playing text, and the
			// stream section lists five lines: online or offline from a non-zero status, current
			// and unique listeners, peak, maximum and bitrate.
			lineBreak = System.getProperty( "line.separator" );

			if ( info.getNowPlaying().length() > 0 )
			{
				trackInfoTitle = item.title + lineBreak + lineBreak + info.getNowPlaying();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			shoutcastInfo = getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) +
					lineBreak + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners ) + lineBreak +
					getString( R.string.metadata_peak_listeners, info.peakListeners ) + lineBreak +
					getString( R.string.metadata_max_listeners, info.maxListeners ) + lineBreak +
					getString( R.string.metadata_bitrate, info.bitrate );
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends a lookup: the task and pending item are cleared at once, and the dialog work is posted
	 * to the handler so it runs on the handler's thread after the caller returns. There the
	 * progress dialog 3 is removed, the fields filled, scroll reset and dialog 2 shown.
	 */
	void showTrackInfoDialog( AudioItem item, ShoutcastInfo info )
	{
		infoTask = null;
		pendingInfoItem = null;
		if ( handler != null )
		{
			handler.post( () ->
						  {
							  removeDialog( 3 );
							  fillTrackInfo( item, info );
							  trackInfoScrollY = 0;
							  showingTrackInfo = true;
							  showDialog( 2 );
							  isNewTrackUrl( item.uri );
						  } );
		}
	}

	/** Called by the track-info helpers once dialog 3 is gone: the lookup is over. */
	static void resetTrackInfo( Audio539589 activity )
	{
		activity.infoTask = null;
		activity.pendingInfoItem = null;
	}

	/** The trackInfo* fields are filled, so the dialog opens at the top of its text. */
	static void refreshTrackInfoViews( Audio539589 activity )
	{
		activity.trackInfoScrollY = 0;
	}

	/** Nothing to prepare: onPrepareDialog fills dialog 2 from the trackInfo* fields. */
	static void prepareTrackInfoDialog( Audio539589 activity )
	{
	}

	/**
	 * SHUFFLE keeps the current drawable and takes activeColor, SEQUENTIAL resets the drawable and
	 * takes inactiveColor, and any other mode is drawn like SEQUENTIAL and returns early; the
	 * colors are only themed after applyThemeColors has run.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode mode )
	{
		ImageButton button;
		int color;

		button = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( button != null )
		{
			switch ( mode )
			{
				case SEQUENTIAL:
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					button.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					return;
			}
			button.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Applies the mode to this activity's playlist and to the service's, reshuffling only for
	 * SHUFFLE, then updates the icon, stores the mode name under "PLAYLIST_MODE" and shows the
	 * message if one is given.
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String messageText )
	{
		Playlist musicPlaylist;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if ( playlist != null )
		{
			playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE )
			{
				playlist.shuffle();
			}
		}

		if ( audioService != null )
		{
			musicPlaylist = audioService.getPlaylist();
		}
		else
		{
			musicPlaylist = null;
		}

		if ( musicPlaylist != null )
		{
			musicPlaylist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE )
			{
				// When both hold the same instance it was just shuffled above and hasSameOrder is
				// true, so it is not shuffled a second time; only a playlist whose order differs
				// gets its own shuffle.
				if ( playlist == null || !musicPlaylist.hasSameOrder( playlist ) )
				{
					// Only shuffle if a different playlist is loaded in service
					musicPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon( mode );

		prefs = getAppPreferences();
		if ( prefs != null )
		{
			editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( messageText != null && messageText.length() > 0 )
		{
			showToast( messageText );
		}
	}

	/**
	 * ONE_TRACK gets the repeat-one drawable, the other modes the plain one; ALL_TRACKS and
	 * ONE_TRACK use activeColor and OFF uses inactiveColor.
	 */
	private void updateRepeatIcon( Playlist.RepeatMode mode )
	{
		ImageView icon;
		int color;

		icon = (ImageView) findViewById( R.id.indicator_repeat );
		if ( icon != null )
		{
			switch ( mode )
			{
				case ALL_TRACKS:
					icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = activeColor;
					icon.setColorFilter( ThemeAttrs.getColor( this, R.attr.colorPrimary ) );
					break;
				case ONE_TRACK:
					icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					color = activeColor;
					break;
				case OFF:
					icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					color = inactiveColor;
					break;
				default:
					icon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					icon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
					return;
			}
			icon.setColorFilter( color, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * The service is told first, then this activity's playlist; the name stored under
	 * "REPEAT_MODE" is what getRepeatMode and onPrepareOptionsMenu read back.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String messageText )
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		if ( audioService != null )
		{
			audioService.setRepeatMode( mode );
		}

		if ( playlist != null )
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon( mode );

		prefs = getAppPreferences();
		if ( prefs != null )
		{
			editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		if ( messageText != null && messageText.length() > 0 )
		{
			showToast( messageText );
		}
	}

	/**
	 * OK and Cancel share the same listener, so callers tell them apart by switching on the button
	 * constant.
	 */
	private void showConfirmDialog( String messageText, DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this )
				.setMessage( messageText )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener )
				.setOnCancelListener( cancelListener )
				.create()
				.show();
	}

	/**
	 * Pause shows only while the service plays this playlist; otherwise Play shows. The buttons
	 * are looked up once and cached.
	 */
	private void updatePlayPauseButtons( boolean isPlaying )
	{
		boolean showPause;

		if ( isPlaying && isPlayingThisPlaylist() )
		{
			showPause = true;
		}
		else
		{
			showPause = false;
		}

		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			if ( showPause )
			{
				playButton.setVisibility( View.GONE );
			}
			else
			{
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}

		if ( pauseButton != null )
		{
			if ( showPause )
			{
				pauseButton.setVisibility( View.VISIBLE );
			}
			else
			{
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise the file must
	 * exist at the cache service's path for that name.
	 */
	private boolean isCachedFileAvailable( String fileName )
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File( cacheService.getCachePath( fileName ) ).exists();
	}

	/**
	 * True for any non-null URL that differs from lastBadUrl; a null URL gives false. Example:
	 * lastBadUrl "s1" with url "s2" gives true, "s1" gives false.
	 */
	private boolean isNewTrackUrl( String url )
	{
		boolean isNew = false;

		if ( url != null )
		{
			if ( !url.equals( lastBadUrl ) )
			{
				isNew = true;
			}
		}

		return isNew;
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50;
	 * onActivityResult then retries setRingtoneWithPermission using the stored code and index.
	 */
	private void requestWriteSettingsPermission( int requestCode, int trackIndex )
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog( getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick( DialogInterface dialog, int which )
					{
						Intent intent;

						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:

								// Deep-link to Settings page to change setting
								intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
								intent.setData( Uri.parse( "package:com.pelsara.nada.dering.lucu" ) );
								startActivityForResult( intent, PERMISSIONS_REQUEST_EDIT_SETTINGS );
								break;

							case DialogInterface.BUTTON_NEGATIVE:

								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							default:

								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				} );
	}

	/**
	 * Hands the given playlist to the player service, keeping the current
	 * track position when the service plays the same playlist
	 */
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		Playlist servicePlaylist;
		AudioItem item;
		int index;

		// With no playlist in the service the new one is simply handed over; the index search
		// below runs only when the service already holds one.
		if ( audioService != null && newPlaylist != null )
		{
			servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.verify();
				// This compares against the playlist field, which both receiver callers have
				// already set to newPlaylist. When the items differ, a service playlist that is
				// not the same list returns here without any handover.
				if ( !servicePlaylist.hasSameItems( playlist ) )
				{
					if ( !servicePlaylist.isSameAs( newPlaylist ) )
					{
						return;
					}

					index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when its item is still the one playing;
					// otherwise the playing item is looked up in the new list, first as an item
					// and then by URI. Example: index -1 and a current item whose URI sits at
					// position 2 give index 2.
					if ( index == -1 || !AudioItem.matches( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
					{
						// Check if can identify current item
						item = audioService.getCurrentItem();
						if ( item != null )
						{
							index = newPlaylist.indexOf( item );
							if ( index == -1 )
							{
								index = newPlaylist.indexOfUri( item.uri );
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new playlist's current index
					// unchanged.
					if ( newPlaylist.isValidIndex( index ) )
					{
						newPlaylist.setCurrentIndex( index );
					}
				}
				// The new playlist takes over the service's player state before it replaces the
				// service's playlist, starting at position 0.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.startPosition = 0;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return EVENT_TYPE;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio539589_activity_title );
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * One Toast is created lazily and reused, so a quick series of messages replaces its text
	 * instead of stacking; null or empty text shows nothing.
	 */
	private void showToast( String messageText )
	{
		if ( messageText != null && messageText.length() > 0 )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null )
			{
				toast.setText( messageText );
				toast.show();
			}
		}
	}

	private void setTotalTimeText( String timeText )
	{
		if ( totalTimeView == null )
		{
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		if ( totalTimeView != null )
		{
			totalTimeView.setText( timeText );
		}
	}

	/**
	 * Apply correct colors for active and inactive items according to new
	 * Toolbar theme
	 *
	 * @param accentColor
	 *            available accent color, or -1 to read it from the toolbar theme
	 */
	private void applyThemeColors( int accentColor )
	{
		int resourceId;
		ImageView icon;
		TextView label;

		if ( accentColor == -1 )
		{
			// Use theme color from toolbar theme
			resourceId = ThemeAttrs.getResourceId( this, R.attr.toolbar_theme );
			// When the toolbar theme is missing, activeColor keeps its previous value.
			if ( resourceId != 0 )
			{
				accentColor = ThemeAttrs.getPrimaryColor( ThemeAttrs.getThemedContext( this, resourceId ) );
				activeColor = accentColor;
			}
		}
		else
		{
			activeColor = accentColor;
		}
		// inactiveColor falls back to activeColor and is replaced by the toolbar theme's secondary
		// color when that theme exists.
		inactiveColor = activeColor;
		resourceId = ThemeAttrs.getResourceId( this, R.attr.toolbar_theme );
		if ( resourceId != 0 )
		{
			inactiveColor = ThemeAttrs.getSecondaryColor( ThemeAttrs.getThemedContext( this, resourceId ), activeColor );
		}

		// Apply theme colors to content views
		icon = (ImageView) findViewById( R.id.play );
		// Play, pause, title, times, prev and next take activeColor; shuffle and repeat start as
		// inactive and are recolored by their icon updaters.
		if ( icon != null )
		{
			icon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		icon = (ImageView) findViewById( R.id.pause );
		if ( icon != null )
		{
			icon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		label = (TextView) findViewById( R.id.track_title );
		if ( label != null )
		{
			label.setTextColor( activeColor );
		}

		label = (TextView) findViewById( R.id.time_current );
		if ( label != null )
		{
			label.setTextColor( activeColor );
		}

		icon = (ImageView) findViewById( R.id.prev );
		if ( icon != null )
		{
			icon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		icon = (ImageView) findViewById( R.id.next );
		if ( icon != null )
		{
			icon.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		icon = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( icon != null )
		{
			icon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}

		icon = (ImageView) findViewById( R.id.indicator_repeat );
		if ( icon != null )
		{
			icon.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}

		label = (TextView) findViewById( R.id.time_total );
		if ( label != null )
		{
			label.setTextColor( activeColor );
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates the reachability check to the shared parentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	/**
	 * Checks in order, each failure ending in a long toast: external storage mounted, playlist
	 * loaded, valid index with an item, not a live stream, and phone support for the ringtone
	 * type. Only then starts SetRingtoneService with the item, playlist folder and type.
	 */
	private void startSetRingtoneService( int trackIndex, int ringtoneType )
	{
		Intent intent;
		AudioItem item;

		if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
		{
			if ( playlist != null )
			{
				item = null;
				if ( playlist.isValidIndex( trackIndex ) )
				{
					item = playlist.getItem( trackIndex );
				}

				if ( item != null )
				{
					if ( item.type.isStream() )
					{
						Toast.makeText( this,
								getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ),
								Toast.LENGTH_LONG ).show();
					}
					else
					{
						// A device without telephony may still set notification and alarm sounds;
						// only TYPE_RINGTONE needs phone support.
						if ( hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE )
						{
							intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.pelsara.nada.dering.lucu.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.pelsara.nada.dering.lucu.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.pelsara.nada.dering.lucu.SetRingtoneService.RINGTONE_TYPE", ringtoneType );

							startService( intent );
						}
						else
						{
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
					}
				}
				else
				{
					// No corresponding item found
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				// Playlist not loaded
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			// No external storage available
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ),
					Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Updates current position time text
	 *
	 * @param timeText
	 *            Formatted time to display
	 */
	private void setCurrentTimeText( String timeText )
	{
		if ( currentTimeView == null )
		{
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null )
		{
			currentTimeView.setText( timeText );
		}
	}

	// Simulate clicking track in playlist
	private void playTrackAt( int trackIndex )
	{
		Intent playerIntent;
		AudioItem item;
		PlaylistAdapter adapter;

		if ( playlist != null )
		{
			// The index is set even when no item or service turns up below, so the list selection
			// moves anyway.
			playlist.setCurrentIndex( trackIndex );
		}

		item = null;
		// The item comes from the adapter, which needs the recycler view that onCreate sets up.
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( adapter != null )
		{
			item = adapter.getItem( trackIndex );
		}

		if ( item != null && audioService != null )
		{
			// The service always gets this activity's playlist from position 0 with no pending
			// resume before the play intent is sent.
			audioService.setPlaylist( playlist );
			audioService.startPosition = 0;
			audioService.setResumePending( false );

			playerIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			playerIntent.putExtra( "com.pelsara.nada.dering.lucu.extra.TRACK_INDEX", trackIndex );

			// Sent with startService, so playback keeps running after this activity unbinds.
			startService( playerIntent );

			// Clearing the cached view makes updatePlayerControls see a null title view and take
			// the title from the service.
			trackTitleView = null; // reset
			// Without a binding yet the same play intent is bound; onServiceConnected then
			// refreshes the controls.
			if ( !serviceBound )
			{
				// Service not connected yet
				serviceBindPending = true;
				bindService( playerIntent, playerConnection, Context.BIND_AUTO_CREATE );
			}
			else
			{
				// Service connected, safe to update player controls
				updatePlayerControls();
			}
		}
	}

	private static String getEventName()
	{
		return EVENT_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Maps RingtoneManager types to display strings and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName( int ringtoneType )
	{
		int resourceId;

		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE:

				resourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:

				resourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:

				resourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}

		return getString( resourceId );
	}

	/**
	 * statusText is recorded even when the title view cannot be found.
	 */
	private void setTrackTitle( String titleText )
	{
		statusText = titleText;
		if ( trackTitleView == null )
		{
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null )
		{
			trackTitleView.setText( titleText );
		}
	}

	/**
	 * Starts a background rebuild of the playlist from the four track resource arrays, saved to
	 * PLAYLIST_FILENAME afterwards; the PLAYLIST_EXPANDED or ERROR broadcast ends the busy state
	 * started here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent( "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio539589_PlaylistManager.class );

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
		playlistExpander.name = PLAYLIST_CACHE_PATH;
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		// A playlist with this name, source, the stored modes and the owner class is placed in the
		// manager's static slot before the service starts.
		Audio539589_PlaylistManager.setCurrentPlaylist( playlistExpander.build() );

		expandIntent.putExtra( "com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539589_track_files );
		expandIntent.putExtra( "com.pelsara.nada.dering.lucu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539589_track_titles );
		expandIntent.putExtra( "com.pelsara.nada.dering.lucu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539589_track_descriptions );
		expandIntent.putExtra( "com.pelsara.nada.dering.lucu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539589_track_types );
		expandIntent.putExtra( "com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		expandIntent.putExtra( "com.pelsara.nada.dering.lucu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		startService( expandIntent );

		updateRefreshAnimation();
	}

	/**
	 * Shows the current playlist, restores the saved scroll row and starts any pending auto-play;
	 * without a recycler view it does nothing at all.
	 */
	private void refreshPlaylistView()
	{
		SharedPreferences prefs;
		int savedIndex;
		PlaylistAdapter playlistAdapter;

		if ( recyclerView == null )
		{
			// No view ready, nothing to do here
			return;
		}

		// Update playlist list
		if ( recyclerView.getAdapter() == null )
		{
			// The adapter is created once and later only given the new playlist.
			recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio539589 ) );
		}
		else
		{
			playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( playlistAdapter != null )
			{
				// Just set the current playlist to display
				playlistAdapter.setPlaylist( playlist );
			}
		}

		// The row index lives in this activity's own preferences, not the shared audio
		// preferences.
		prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			// Restore previous list position
			savedIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( savedIndex );
			}
		}

		// Check if we need to start playback
		if ( playlist != null )
		{
			if ( audioService != null )
			{
				// Auto-play runs only if the service is stopped, or paused on another playlist.
				// Example: AutoPlayTrack 3 while another playlist plays starts nothing, and the
				// request is still cleared.
				if ( pendingAutoPlayTrack >= 0 )
				{
					boolean isPlayingThisPlaylist = playlist.isSameAs( audioService.getPlaylist() );

					if ( audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist) )
					{
						playTrackAt( pendingAutoPlayTrack );
					}
					pendingAutoPlayTrack = -1;
				}
				else if ( pendingAutoPlay )
				{
					boolean isPlayingThisPlaylist = playlist.isSameAs( audioService.getPlaylist() );
					if ( audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist) )
					{
						playTrackAt( 0 ); // Equivalent to click on first item
					}
				}
				// pendingAutoPlay is cleared only when a service exists, so without one both
				// requests wait for onServiceConnected.
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * One preferences file shared by the audio activities, holding the shuffle and repeat modes.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences( "com.pelsara.nada.dering.lucu.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * Gets the global repeat mode for Audio activities
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode;
		SharedPreferences prefs;

		repeatMode = null;
		prefs = getAppPreferences();
		if ( prefs != null )
		{
			// valueOf turns the stored name back into the enum and defaults to OFF; it throws
			// IllegalArgumentException for a name that is not a constant.
			repeatMode = Playlist.RepeatMode.valueOf( prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name() ) );
		}

		// The playlist and service fallbacks apply only when no preferences object is returned.
		if ( repeatMode == null )
		{
			if ( playlist != null )
			{
				repeatMode = playlist.repeatMode;
			}
			else if ( audioService != null )
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Gets global shuffle mode for Audio activities
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode;
		SharedPreferences prefs;

		shuffleMode = null;
		prefs = getAppPreferences();
		if ( prefs != null )
		{
			// Same lookup as getRepeatMode, keyed on "PLAYLIST_MODE" with SEQUENTIAL as default.
			shuffleMode = Playlist.ShuffleMode.valueOf( prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		}

		if ( shuffleMode == null )
		{
			if ( playlist != null )
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Save current playback state to restore when activity reloads
	 */
	private void savePlaybackState()
	{
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		int index;

		if ( layoutManager != null )
		{
			// The first fully visible row is stored, 0 when none is fully visible; nothing is
			// saved without a layout manager.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( index == RecyclerView.NO_POSITION )
			{
				// No positions are fully visible at the moment
				index = 0;
			}

			prefs = getPreferences( Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				editor = prefs.edit();
				if ( editor != null )
				{
					// Player state and current track are stored only when a playlist exists; the
					// row index is stored either way.
					editor.putInt( "listIndex", index );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Determines if a playlist is currently playing/paused
	 *
	 * @return true if the current playlist is being played, false otherwise
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isPlayingThisPlaylist;

		isPlayingThisPlaylist = false;
		if ( audioService != null && playlist != null )
		{
			isPlayingThisPlaylist = playlist.isSameAs( audioService.getPlaylist() );
		}

		return isPlayingThisPlaylist;
	}

	/**
	 * Before Android M the system grants settings writes at install, so the check passes there.
	 */
	private boolean canWriteSettings()
	{
		boolean hasSettingsWritePermission;

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			hasSettingsWritePermission = Settings.System.canWrite( this );
		}
		else
		{
			hasSettingsWritePermission = true;
		}
		return hasSettingsWritePermission;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager;

		telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view shows the busy state; before the menu exists the
	 * request is flagged so onCreateOptionsMenu can apply it.
	 */
	private void updateRefreshAnimation()
	{
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.expandActionView( refreshMenuItem );
			refreshAnimating = false;
		}
		else
		{
			// Start once the menu item is available
			refreshAnimating = true;
		}
	}

	/**
	 * Clears the flag even without a menu item, so a pending busy state is not replayed later.
	 */
	private void stopRefreshAnimation()
	{
		if ( refreshMenuItem != null )
		{
			MenuItemCompat.collapseActionView( refreshMenuItem );
		}
		refreshAnimating = false;
	}

	/**
	 * Looks the seek bar up again on every call, since onStop nulls it; nothing else happens when
	 * the layout has none.
	 */
	private void updatePlayerControls()
	{
		String timeText;
		int progressMillis;
		int duration;

		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			// The bar is enabled only while the service is on this playlist.
			if ( audioService != null && isPlayingThisPlaylist() )
			{
				seekBar.setEnabled( true );
				if ( audioService.isPrepared() )
				{
					seekBar.setMax( audioService.getDuration() );
					// The title is taken from the service only when none has been shown yet, the
					// view was reset, or it still reads no_track.
					if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
					{
						setTrackTitle( audioService.getNowPlayingText() );
					}

					progressMillis = audioService.getCurrentPosition();
					if ( progressMillis != -1 )
					{
						seekBar.setProgress( progressMillis );
						timeText = TimeFormat.format( progressMillis );
					}
					else
					{
						seekBar.setProgress( 0 );
						timeText = "0:00";
					}
					setCurrentTimeText( timeText );
					duration = audioService.getDuration();
					if ( duration != -1 )
					{
						timeText = TimeFormat.format( duration );
					}
					else
					{
						timeText = "0:00";
					}
					setTotalTimeText( timeText );

					// Only a playing service starts the polling runnable.
					if ( audioService.isPlaying() )
					{
						// Service is playing
						seekBar.postDelayed( progressRunnable, 1000 );
					}
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				// The listener is set on every refresh; a user drag seeks only while the service
				// is on this playlist, but the time label follows the thumb in any case.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onStopTrackingTouch( SeekBar view )
					{
					}

					@Override
					public final void onStartTrackingTouch( SeekBar view )
					{
					}

					@Override
					public final void onProgressChanged( SeekBar view, int progress, boolean isFromUser )
					{
						if ( isFromUser && audioService != null )
						{
							if ( isPlayingThisPlaylist() )
							{
								audioService.seekTo( progress );
							}
							setCurrentTimeText( TimeFormat.format( progress ) );
						}
					}
				} );

				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else
			{
				// Service is not playing this playlist
				seekBar.setEnabled( false );
				// Another playlist or no service resets the bar, both times and the title, stops
				// blinking and redraws the rows.
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTimeText( "0:00" );
				setTotalTimeText( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );

				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylistFile()
	{
		Intent saveIntent;

		// The intent carries only the file name, so the playlist reaches the manager through its
		// static slot, which is why setCurrentPlaylist must come before startService.
		saveIntent = new Intent( "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.action.SAVE", null, this, Audio539589_PlaylistManager.class );
		saveIntent.putExtra( "com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
		Audio539589_PlaylistManager.setCurrentPlaylist( playlist );
		startService( saveIntent );
	}

	/**
	 * Turn off blinker and show the current time again
	 */
	private void stopBlinking()
	{
		// Does nothing until the time label has been found.
		if ( blinker != null && currentTimeView != null )
		{
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( requestCode == PERMISSIONS_REQUEST_EDIT_SETTINGS )
		{
			if ( canWriteSettings() )
			{
				// The settings screen returns no grant result, so canWriteSettings is asked again;
				// a pending ringtone request is retried only when both code and index are set.
				if ( pendingRequestCode != -1 && pendingTrackIndex != -1 )
				{
					setRingtoneWithPermission( pendingRequestCode, pendingTrackIndex );
				}
			}
			else
			{
				// Refusing the setting drops the pending request.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		if ( pendingInfoItem != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingInfoItem );
		}

		// Key strings are read back in onCreate; the scroll offset is saved only while dialog 2
		// shows and its scroll view exists, so otherwise onCreate reads 0.
		outState.putString( "LastBad7Html", lastBadUrl );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				// Save scroll position
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", refreshAnimating );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onToolbarSwatchReady( int swatchColor, int bodyTextColor )
	{
		LinearLayout topBar;

		// A swatch of -1 leaves the controls background as it is; the text color still goes to
		// applyThemeColors, where -1 means read the toolbar theme.
		if ( swatchColor != -1 )
		{
			toolbarColor = swatchColor;
			topBar = (LinearLayout) findViewById( R.id.music_controls );
			if ( topBar != null )
			{
				topBar.setBackgroundColor( toolbarColor );
			}
		}

		applyThemeColors( bodyTextColor );
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return: an EXPANDED status expands again, a
		// SAVED status reloads the file with a one-day max age, any other status does nothing.
		if ( playlistExpandable )
		{
			AdHelper.refresh();

			PlaylistStatus status;

			status = Audio539589_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				loadPlaylistFile( DateUtils.DAY_IN_MILLIS );
			}
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		boolean restoringTrackInfo;

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio539589_activity_title );
		// The controls stub is inflated before the buttons are looked up, since they sit in
		// R.layout.music_controls; NO_ID keeps the id from that layout.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null )
		{
			stub.setLayoutResource( R.layout.music_controls );
			stub.setInflatedId( View.NO_ID );
			if ( stub.inflate() == null )
			{
				stub.setVisibility( View.GONE );
			}
		}

		if ( playButton == null )
		{
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null )
		{
			playButton.setOnClickListener( this );
		}
		if ( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null )
		{
			pauseButton.setOnClickListener( this );
		}
		ImageButton button = (ImageButton) findViewById( R.id.prev );
		if ( button != null )
		{
			button.setOnClickListener( this );
		}
		button = (ImageButton) findViewById( R.id.next );
		if ( button != null )
		{
			button.setOnClickListener( this );
		}
		button = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( button != null )
		{
			button.setOnClickListener( this );
		}
		button = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( button != null )
		{
			button.setOnClickListener( this );
		}

		// Playlist
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// Rows have fixed size, so adapter changes do not remeasure the recycler view.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appNameId == -1 )
		{
			appNameId = AppInfo.getAppNameId( this );
		}

		if ( savedInstanceState != null )
		{
			// A track info dialog that was open or a lookup that was running both count as
			// restoring track info.
			restoringTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = restoringTrackInfo;
			lastBadUrl = savedInstanceState.getString( "LastBad7Html" );
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );

			if ( pendingInfoItem != null )
			{
				// Track info was still being loaded
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
			{
				setTrackTitle( statusText );
			}

			// Restore refresh action state
			refreshAnimating = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			// Refresh and expandable state come back from the bundle, so onCreateOptionsMenu
			// rebuilds the same refresh item.
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent activityIntent = getIntent();
		if ( activityIntent != null )
		{
			// -1 means no auto-play track was requested.
			pendingAutoPlayTrack = activityIntent.getIntExtra( "AutoPlayTrack", -1 );
			activityIntent.getBooleanExtra( "fromNotification", false );
		}

		pendingAutoPlay = false;

		// When the manager is not already busy, an expandable playlist is loaded from file, while
		// a static one is built here from the resource arrays and shown at once with no broadcast.
		if ( !Audio539589_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio539589_track_types, R.array.Audio539589_track_files );
			if ( playlistExpandable )
			{
				// Example: a fresh start gives a one-day max age; restoring track info gives 0.
				needRefreshAction = true;
				// Load the playlist file, at once when track info is being shown
				loadPlaylistFile( !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L );
			}
			else
			{
				// Load static playlist
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
				// Static playlists get the same name, source, modes and owner class as expanded
				// ones, so isSameAs comparisons with the service behave alike.
				playlistExpander.name = PLAYLIST_CACHE_PATH;
				Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources( this,
						R.array.Audio539589_track_files,
						R.array.Audio539589_track_titles,
						R.array.Audio539589_track_descriptions,
						R.array.Audio539589_track_types );
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.ownerClassName = this.getClass().getName();
				this.playlist = loadedExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// While the manager is busy, the flags are worked out only on a fresh start, since
			// after recreation they came from the bundle; an expansion in progress keeps the busy
			// state.
			if ( savedInstanceState == null )
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Audio539589_track_types, R.array.Audio539589_track_files );
			}

			if ( Audio539589_PlaylistManager.isExpanding( this ) )
			{
				updateRefreshAnimation();
			}
		}
		// Allow volume keys to adjust correct stream
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// Load content ads
		AdHelper.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		// The display comes from the window manager and may be null, in which case rotation stays
		// -1.
		Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if ( display != null )
		{
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors read colors from the toolbar theme.
		applyThemeColors( -1 );
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		ProgressDialog progressDialog;

		switch ( id )
		{
			// Dialog 2 shows track info: its view is kept in trackInfoView, and OK and cancel both
			// clear showingTrackInfo.
			case 2:
				// Track info dialog
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
				dialog = new AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick( DialogInterface dialogInterface, int which )
							{
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel( DialogInterface dialogInterface )
							{
								showingTrackInfo = false;
							}
						} )
						.create();
				break;
			// Dialog 3 is an indeterminate progress dialog; onPrepareDialog starts the lookup each
			// time it is shown.
			case 3:
				progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialogInterface )
					{
						// Cancelling stops the task and removes dialog 3, so the next
						// showDialog(3) creates and prepares a fresh one.
						if ( infoTask != null )
						{
							infoTask.cancel( true );
							infoTask = null;
							pendingInfoItem = null;
							removeDialog( 3 );
						}
					}
				} );
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog( id );
				break;

		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater;
		MenuItem shareItem;

		inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// The share item is kept as a permanent toolbar action with its icon, or removed when
		// sharing is off.
		if ( shareMenuAllowed )
		{
			shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// The refresh item is kept and remembered for the busy state only when refresh is needed;
		// a busy state requested earlier is applied here.
		if ( needRefreshAction )
		{
			// need to save this reference to switch animation on and off
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( refreshAnimating )
			{
				// Restore animation
				updateRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		TextView textview;

		super.onPrepareDialog( id, dialog );

		switch ( id )
		{
			case 2:
				// Each of the five sections shows its heading, line and text only when its field
				// is non-empty; the title falls back to track_has_no_title.
				if ( this.showingTrackInfo && trackInfoView != null )
				{
					// Title
					textview = (TextView) trackInfoView.findViewById( R.id.title_text );
					if ( textview != null )
					{
						textview.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString( R.string.track_has_no_title ) );
					}

					View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
					View artistLine = trackInfoView.findViewById( R.id.artist_line );
					TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
					if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
					{
						// Restore text and make visible
						if ( artistHeading != null )
						{
							artistHeading.setVisibility( View.VISIBLE );
						}
						if ( artistLine != null )
						{
							artistLine.setVisibility( View.VISIBLE );
						}
						if ( artistText != null )
						{
							artistText.setText( trackInfoArtist );
							artistText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						// Hide, since no text to display
						if ( artistHeading != null )
						{
							artistHeading.setVisibility( View.GONE );
						}
						if ( artistLine != null )
						{
							artistLine.setVisibility( View.GONE );
						}
						if ( artistText != null )
						{
							artistText.setVisibility( View.GONE );
						}
					}

					View albumHeading = trackInfoView.findViewById( R.id.album_heading );
					View albumLine = trackInfoView.findViewById( R.id.album_line );
					TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
					if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
					{
						// Restore text and make visible
						if ( albumHeading != null )
						{
							albumHeading.setVisibility( View.VISIBLE );
						}
						if ( albumLine != null )
						{
							albumLine.setVisibility( View.VISIBLE );
						}
						if ( albumText != null )
						{
							albumText.setText( trackInfoAlbum );
							albumText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						// Hide, since no text to display
						if ( albumHeading != null )
						{
							albumHeading.setVisibility( View.GONE );
						}
						if ( albumLine != null )
						{
							albumLine.setVisibility( View.GONE );
						}
						if ( albumText != null )
						{
							albumText.setVisibility( View.GONE );
						}
					}

					View yearHeading = trackInfoView.findViewById( R.id.year_heading );
					View yearLine = trackInfoView.findViewById( R.id.year_line );
					TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
					if ( trackInfoYear != null && trackInfoYear.length() > 0 )
					{
						// Restore text and make visible
						if ( yearHeading != null )
						{
							yearHeading.setVisibility( View.VISIBLE );
						}
						if ( yearLine != null )
						{
							yearLine.setVisibility( View.VISIBLE );
						}
						if ( yearText != null )
						{
							yearText.setText( trackInfoYear );
							yearText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						// Hide, since no text to display
						if ( yearHeading != null )
						{
							yearHeading.setVisibility( View.GONE );
						}
						if ( yearLine != null )
						{
							yearLine.setVisibility( View.GONE );
						}
						if ( yearText != null )
						{
							yearText.setVisibility( View.GONE );
						}
					}

					View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
					View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
					TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
					if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
					{
						// Restore text and make visible
						if ( shoutcastHeading != null )
						{
							shoutcastHeading.setVisibility( View.VISIBLE );
						}
						if ( shoutcastLine != null )
						{
							shoutcastLine.setVisibility( View.VISIBLE );
						}
						if ( shoutcastText != null )
						{
							shoutcastText.setText( trackInfoShoutcast );
							shoutcastText.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						// Hide, since no text to display
						if ( shoutcastHeading != null )
						{
							shoutcastHeading.setVisibility( View.GONE );
						}
						if ( shoutcastLine != null )
						{
							shoutcastLine.setVisibility( View.GONE );
						}
						if ( shoutcastText != null )
						{
							shoutcastText.setVisibility( View.GONE );
						}
					}

					View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
					View descriptionLine = trackInfoView.findViewById( R.id.description_line );
					TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
					if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
					{
						// Restore text and make visible
						if ( descriptionHeading != null )
						{
							descriptionHeading.setVisibility( View.VISIBLE );
						}
						if ( descriptionLine != null )
						{
							descriptionLine.setVisibility( View.VISIBLE );
						}
						if ( descriptionText != null )
						{
							descriptionText.setText( trackInfoDescription );
							descriptionText.setVisibility( View.VISIBLE );

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById( R.id.scrollview );
							if ( scrollView != null )
							{
								// The saved scroll offset is applied only here, when a description
								// exists; post defers it until the scroll view has laid out the
								// new text.
								scrollView.post( new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					}
					else
					{
						// Hide, since no text to display
						if ( descriptionHeading != null )
						{
							descriptionHeading.setVisibility( View.GONE );
						}
						if ( descriptionLine != null )
						{
							descriptionLine.setVisibility( View.GONE );
						}
						if ( descriptionText != null )
						{
							descriptionText.setVisibility( View.GONE );
						}
					}
				}
				break;

			// Each show of dialog 3 starts a lookup for pendingInfoItem; the callbacks end it
			// through showTrackInfoDialog.
			case 3:
			{
				final AudioItem infoItem = this.pendingInfoItem;
				if ( infoItem != null )
				{
					// Live streams read stream metadata unless their URL equals lastBadUrl, which
					// opens dialog 2 at once with empty info.
					if ( infoItem.type.isStream() )
					{
						if ( isNewTrackUrl( infoItem.uri ) )
						{
							// Live stream, read its metadata
							this.pendingInfoItem = infoItem;
							// TrackLoadCallback keeps a failing URL in lastBadUrl ("LastBad7Html").
							ShoutcastLookupTask streamTask = new ShoutcastLookupTask( new TrackLoadCallback( this, infoItem ) );
							infoTask = streamTask;
							streamTask.execute( new String[]{ infoItem.uri } );
						}
						else
						{
							// Metadata was not available before
							showTrackInfoDialog( infoItem, ShoutcastInfo.empty() );
						}
						break;
					}

					// Files go to an asset reader or a remote reader; both report to the same
					// callback.
					this.pendingInfoItem = infoItem;
					// TrackInfoCallback shows the tags; without tags those sections stay hidden.
					final TrackInfoListener callback = new TrackInfoCallback( this, infoItem );

					if ( infoItem.isAsset() )
					{
						// Audio file in the assets
						AssetInfoTask assetTask = new AssetInfoTask( callback );
						infoTask = assetTask;
						try
						{
							// Example: folder "sounds" and url "a.mp3" open "sounds/a.mp3". A null
							// or empty folder, or no playlist yet, opens "a.mp3" directly.
							String assetPath = infoItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if ( folder != null && !"".equals( folder ) )
							{
								assetPath = folder + "/" + assetPath;
							}
							// openFd throws IOException for a missing or unreadable asset, handled
							// just below.
							assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( assetPath ) } );
						}
						catch ( IOException e1 )
						{
							// The lookup state is cleared before the ready runnable is posted, so
							// it finds no task running.
							e1.printStackTrace();
							infoTask = null;
							this.pendingInfoItem = null;
							if ( handler != null )
							{
								handler.post( new TrackInfoReadyRunnable( this, infoItem ) );
							}
						}
						break;
					}

					// Remote audio file
					RemoteInfoTask remoteTask = new RemoteInfoTask( callback );
					// Any non-asset, non-stream item is read from its URI in the background.
					infoTask = remoteTask;
					remoteTask.execute( new String[]{ infoItem.uri } );
				}
				else
				{
					// Nothing to load
					if ( handler != null )
					{
						// With no item to look up, the progress dialog is taken down and a toast
						// says so, posted to run after this prepare call returns.
						handler.post( new TrackInfoErrorRunnable( this ) );
					}
				}
				break;
			}

		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem shuffleMode;
		MenuItem repeatMode;
		SubMenu submenu;
		MenuItem menuItem;

		// Check current shuffle mode
		shuffleMode = menu.findItem( R.id.shuffle_mode );
		if ( shuffleMode != null )
		{
			submenu = shuffleMode.getSubMenu();
			if ( submenu != null )
			{
				// The submenu entry that matches the stored mode is checked; any repeat mode
				// besides ALL_TRACKS and ONE_TRACK checks "off".
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					menuItem = submenu.findItem( R.id.shuffle_mode_off );
				}
				else
				{
					menuItem = submenu.findItem( R.id.shuffle_mode_on );
				}

				if ( menuItem != null )
				{
					menuItem.setChecked( true );
				}
			}
		}

		// Check current repeat settings
		repeatMode = menu.findItem( R.id.repeat_mode );
		if ( repeatMode != null )
		{
			submenu = repeatMode.getSubMenu();
			if ( submenu != null )
			{
				switch ( getRepeatMode() )
				{
					case ALL_TRACKS:

						menuItem = submenu.findItem( R.id.repeat_mode_all );
						break;

					case ONE_TRACK:

						menuItem = submenu.findItem( R.id.repeat_mode_single );
						break;

					default:

						menuItem = submenu.findItem( R.id.repeat_mode_off );
						break;
				}

				if ( menuItem != null )
				{
					menuItem.setChecked( true );
				}
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// Codes 1 to 3 start the service with the stored track index once the first permission is
		// granted; a denial only clears the pending state.
		switch ( requestCode )
		{
			case PERMISSIONS_REQUEST_RINGTONE:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					startSetRingtoneService( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;

			case PERMISSIONS_REQUEST_NOTIFICATION:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					startSetRingtoneService( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;

			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					startSetRingtoneService( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
				}
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		// The pending request is cleared after every result, including codes passed on to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick( View view )
	{
		int id;
		Intent intent;

		if ( view != null )
		{
			id = view.getId();
			// Play sends the current index, or 0 without a playlist, with player type 0; with no
			// service bound the tap does nothing.
			if ( id == R.id.play )
			{
				if ( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					intent.putExtra( "com.pelsara.nada.dering.lucu.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
					intent.putExtra( "com.pelsara.nada.dering.lucu.extra.PLAYER_TYPE", 0 );
					startService( intent );

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if ( id == R.id.prev )
			{
				// isPlayingThisPlaylist requires a service, so the service calls below cannot see
				// null; otherwise only the list selection moves.
				if ( isPlayingThisPlaylist() )
				{
					// Service is playing this playlist, go to previous track
					startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass() ) );
				}
				else
				{
					// Not playing yet, move to previous track in the list
					if ( playlist != null )
					{
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						// Playlist not loaded
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if ( id == R.id.next )
			{
				if ( isPlayingThisPlaylist() )
				{
					// Service is playing this playlist, go to next track
					startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
				}
				else
				{
					// Not playing yet, move to next track in the list
					if ( playlist != null )
					{
						playlist.moveToNext( Playlist.AdvanceReason.MANUAL );
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						// Playlist not loaded
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if ( id == R.id.indicator_shuffle )
			{
				if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else
				{
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			}
			else if ( id == R.id.indicator_repeat )
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
				// own toast.
				switch ( getRepeatMode() )
				{
					case ALL_TRACKS:

						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;

					case ONE_TRACK:

						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;

					case OFF:

						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;

					default:

						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int position;
		boolean isRefreshNeeded;
		Intent intent;
		String nowPlayingText;
		AudioItem audioItem;
		Intent playerIntent;
		int requestCode;
		PendingIntent playServiceIntent;
		PendingIntent loadServiceIntent;
		RecyclerView.Adapter adapter;

		// The menu item id carries the track position and the group id picks the action, matching
		// onCreateTrackContextMenu; -1 means no track and goes to super.
		position = item.getItemId();
		if ( position == -1 )
		{
			return super.onContextItemSelected( item );
		}

		switch ( item.getGroupId() )
		{
			// Storing the item before showDialog(3) is required, since onPrepareDialog reads
			// pendingInfoItem to start the lookup.
			case 6: // Track info dialog
				if ( playlist != null )
				{
					audioItem = playlist.getItem( position );
					if ( audioItem != null )
					{
						audioItem.type.isStream();
						pendingInfoItem = audioItem;
						showDialog( 3 );
					}
				}
				break;

			case 1: // Set track as ringtone
				if ( ringtoneAllowed )
				{
					// Settings write access is checked first; without it the user goes to the
					// settings screen and onActivityResult continues the request.
					if ( canWriteSettings() )
					{
						setRingtoneWithPermission( PERMISSIONS_REQUEST_RINGTONE, position );
					}
					else
					{
						requestWriteSettingsPermission( PERMISSIONS_REQUEST_RINGTONE, position );
					}
				}
				break;

			case 2: // Set track as notification sound
				if ( notificationAllowed )
				{
					if ( canWriteSettings() )
					{
						setRingtoneWithPermission( PERMISSIONS_REQUEST_NOTIFICATION, position );
					}
					else
					{
						requestWriteSettingsPermission( PERMISSIONS_REQUEST_NOTIFICATION, position );
					}
				}
				break;

			case 3: // Set track as alarm sound
				if ( alarmAllowed )
				{
					if ( canWriteSettings() )
					{
						setRingtoneWithPermission( 3, position );
					}
					else
					{
						requestWriteSettingsPermission( 3, position );
					}
				}
				break;

			case 4: // Share now playing info
				if ( shareAllowed )
				{
					intent = null;
					if ( playlist != null )
					{
						audioItem = playlist.getItem( position );
						if ( audioItem != null )
						{
							// The result is wrapped in R.string.listening_to and sent as plain
							// text to any app that accepts ACTION_SEND.
							nowPlayingText = buildNowPlayingText( audioItem );
							if ( nowPlayingText.length() == 0 )
							{
								// Where there's no track info
								nowPlayingText = getString( R.string.listening_to, AppInfo.getAppName( this, appNameId ) );
							}

							intent = new Intent( Intent.ACTION_SEND );
							intent.setType( "text/plain" );
							intent.putExtra( Intent.EXTRA_TEXT, nowPlayingText );
						}
						else
						{
							// Unknown item selected
							Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						// Playlist not loaded
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}

					if ( intent != null )
					{
						startActivity( intent );
					}
				}
				break;

			case 11: // Download track and play it afterwards
				if ( playlist != null )
				{
					audioItem = playlist.getItem( position );
					if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream() )
					{
						// Download then play: the play intent for AudioService is wrapped in a
						// PendingIntent that the cache service fires when the file is ready.
						// IdGenerator gives each PendingIntent a new request code, so requests for
						// different tracks are not merged by the system.
						requestCode = IdGenerator.next();

						Playlist current = playlist;
						String itemTitle = audioItem.title;
						// For playing later
						playerIntent = new Intent( "com.pelsara.nada.dering.lucu.audio.action.PLAY",
								null, this, AudioService.class );
						playerIntent.putExtra( "com.pelsara.nada.dering.lucu.extra.TRACK_INDEX", position );
						playerIntent.putExtra( "com.pelsara.nada.dering.lucu.extra.PLAYER_TYPE", 0 );

						if ( current != null )
						{
							playerIntent.putExtra( "com.pelsara.nada.dering.lucu.extra.PLAYLIST_ID", current.id );
						}
						// The manager prefix, the playlist id and a pending load intent for the
						// saved file go with the play intent.
						playerIntent.putExtra( "com.pelsara.nada.dering.lucu.extra.PLAYLIST_MANAGER_PREFIX", Audio539589_PlaylistManager.getActionPrefix() );

						if ( itemTitle != null && !itemTitle.isEmpty() )
						{
							playerIntent.putExtra( "com.pelsara.nada.dering.lucu.extra.TITLE", itemTitle );
						}

						// Add load intent for reading the playlist back in
						intent = Audio539589_PlaylistManager.createLoadIntent( this, PLAYLIST_FILENAME );
						loadServiceIntent = PendingIntent.getService( this, IdGenerator.next(), intent, 0 );
						playerIntent.putExtra( "com.pelsara.nada.dering.lucu.extra.PLAYLIST_LOAD_INTENT", loadServiceIntent );

						playServiceIntent = PendingIntent.getService( this, requestCode, playerIntent, 0 );
						// Without a PendingIntent the download is not started and the toast
						// explains it.
						if ( playServiceIntent == null )
						{
							// Could not get pending intent
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							break;
						}

						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with AUTOPLAY true starts it and carries the same pending play intent.
						if ( cacheService != null )
						{
							cacheService.download( audioItem.uri, false, true, playServiceIntent );
						}
						else
						{
							// Send intent to start downloading
							intent = new Intent( "com.pelsara.nada.dering.lucu.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.pelsara.nada.dering.lucu.extra.FROM_URI", audioItem.uri );
							intent.putExtra( "com.pelsara.nada.dering.lucu.extra.AUTOPLAY", true );
							intent.putExtra( "com.pelsara.nada.dering.lucu.extra.AUTOPLAY_INTENT", playServiceIntent );
							startService( intent );
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Cache for later uses the same eligibility test but starts no playback; AUTOPLAY is
			// false on the intent path.
			case 12: // Cache for later
				if ( playlist != null )
				{
					audioItem = playlist.getItem( position );
					if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream() )
					{
						if ( cacheService != null )
						{
							cacheService.downloadFile( audioItem.uri );
						}
						else
						{
							// Send intent to start downloading
							intent = new Intent( "com.pelsara.nada.dering.lucu.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.pelsara.nada.dering.lucu.extra.FROM_URI", audioItem.uri );
							intent.putExtra( "com.pelsara.nada.dering.lucu.extra.AUTOPLAY", false );
							startService( intent );
						}
					}
				}
				break;

			// Cancelling a download needs a bound cache service; there is no intent fallback.
			case 13:
				if ( playlist != null && cacheService != null )
				{
					audioItem = playlist.getItem( position );
					if ( audioItem != null )
					{
						cacheService.cancelDownload( audioItem.uri );
					}
				}
				break;

			case 14:
			case 15: // Play
				playTrackAt( position );
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only on the row of the track this playlist's service is playing.
			case 16: // Pause
				if ( audioService != null && playlist != null &&
						playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
				{
					audioService.startPosition = 0;
					audioService.setResumePending( false );
					intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				break;

			case 17: // Stop
				if ( audioService != null && playlist != null &&
						playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
				{
					audioService.startPosition = 0;
					audioService.setResumePending( false );
					intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				break;

			// For the playing track the player seeks to 0 and its stored progress is zeroed; for
			// any other track only the stored progress is zeroed, which needs a bound cache
			// service.
			case 18: // Restart track
				if ( audioService != null && playlist != null )
				{
					isRefreshNeeded = false;
					// For the current track the player is rewound to 0 before its cached
					// position is reset.
					if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( position ) )
					{
						audioService.startPosition = 0;
						audioService.setResumePending( false );
						audioService.seekTo( 0 );
						if ( cacheService != null )
						{
							cacheService.setProgress( playlist.getUri( position ), 0 );
						}
						isRefreshNeeded = true;
					}
					else if ( cacheService != null )
					{
						cacheService.setProgress( playlist.getUri( position ), 0 );
						isRefreshNeeded = true;
					}

					if ( isRefreshNeeded )
					{
						adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletion goes to the bound cache service, or to a DELETE intent when none is bound.
			case 19: // Delete cached file
				if ( playlist != null )
				{
					AudioItem selected;
					selected = playlist.getItem( position );
					if ( selected != null )
					{
						if ( cacheService != null )
						{
							cacheService.deleteCachedFile( selected.uri );
						}
						else
						{
							// Send intent to delete the file
							intent = new Intent( "com.pelsara.nada.dering.lucu.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.pelsara.nada.dering.lucu.extra.FROM_URI", selected.uri );
							startService( intent );
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected( item );
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem menuItem )
	{
		Intent intent;
		String shareText;
		boolean isHandled;

		isHandled = false;
		switch ( menuItem.getItemId() )
		{
			// Always answered with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				isHandled = true;
				break;

			// The list position is saved before the rebuild starts, so refreshPlaylistView can
			// restore it when the expanded playlist arrives.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;

			case R.id.repeat_mode_all:

				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					isHandled = true;
				}
				break;

			case R.id.repeat_mode_off:

				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					isHandled = true;
				}
				break;

			case R.id.repeat_mode_single:

				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					isHandled = true;
				}
				break;

			case R.id.share:
				shareText = "";
				// A prepared service supplies the title and, for a shareable item, its URL;
				// otherwise the playlist's current item is described, and the app name is the last
				// fallback.
				if ( audioService != null && audioService.isPrepared() )
				{
					String title = audioService.getNowPlayingText();
					if ( title != null && title.length() > 0 &&
							!title.equals( getString( R.string.no_track ) ) )
					{
						shareText = getString( R.string.listening_to, title );
					}

					AudioItem item = audioService.getCurrentItem();
					if ( item != null && item.isShareableUrl() )
					{
						// Append URL
						if ( shareText.length() > 0 )
						{
							shareText += " ";
						}
						shareText += item.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					shareText = buildNowPlayingText( playlist.getCurrentItem() );
				}

				if ( shareText.length() == 0 )
				{
					// Where there's no track info
					shareText = getString( R.string.listening_to, AppInfo.getAppName( this, appNameId ) );
				}

				intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, shareText );
				startActivity( intent );
				isHandled = true;
				break;

			case R.id.shuffle_mode_off:

				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;

			case R.id.shuffle_mode_on:

				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;

			case R.id.stop:

				if ( audioService != null )
				{
					intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				isHandled = true;
				break;

			default:
				break;
		}

		if ( !isHandled )
		{
			if ( super.onOptionsItemSelected( menuItem ) )
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Saves the list position and playlist state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Binds the player once, binds the cache service on every start, registers the three local
	 * receivers, then refreshes the controls from whatever service reference remains.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		IntentFilter filter;

		// The player type comes from the stored preferences each time the activity starts.
		playerType = PodcastPreferences.getPlayerType( this );
		// Connect to player service
		if ( !serviceBound && !serviceBindPending )
		{
			serviceBindPending = true;

			Intent playerIntent;

			playerIntent = new Intent( "com.pelsara.nada.dering.lucu.audio.action.START", null, this, AudioService.class );
			playerIntent.putExtra( "com.pelsara.nada.dering.lucu.extra.PLAYER_TYPE", 0 );
			bindService( playerIntent, playerConnection, Context.BIND_AUTO_CREATE );
		}
		// The cache service is bound on every start, matched by the unbind in every onStop; each
		// connection runs a new update pass.
		bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so the next start registers a new one.
		if ( serviceReceiver == null )
		{
			// Create and register
			filter = new IntentFilter( "com.pelsara.nada.dering.lucu.broadcast.STATE_CHANGED" );
			filter.addAction( "com.pelsara.nada.dering.lucu.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.pelsara.nada.dering.lucu.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.pelsara.nada.dering.lucu.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.pelsara.nada.dering.lucu.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			serviceReceiver = new AudioServiceReceiver();
			if ( serviceReceiver != null )
			{
				broadcastManager.registerReceiver( serviceReceiver, filter );
			}
		}

		if ( ringtoneReceiver == null )
		{
			// Create and register for ringtone and error
			filter = new IntentFilter( "com.pelsara.nada.dering.lucu.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.pelsara.nada.dering.lucu.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null )
			{
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}

		if ( playlistReceiver == null )
		{
			// Playlist lifecycle
			filter = new IntentFilter( "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
			{
				broadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}

		// Update seek control
		updatePlayerControls();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when expandable and when the manager is neither saving nor
		// expanding.
		if ( playlistExpandable )
		{
			if ( !Audio539589_PlaylistManager.isSavingOrExpanding( this ) )
			{
				savePlaylistFile();
			}
		}

		if ( updateTask != null )
		{
			updateTask.cancel( true );
			updateTask = null;
		}
		// Matches the unconditional bind in onStart.
		unbindService( cacheConnection );
		cacheBound = false;

		// A pending bind is also unbound, since bindService had already registered the connection.
		if ( serviceBound || serviceBindPending )
		{
			unbindService( playerConnection );
			serviceBound = false;
			serviceBindPending = false;
		}

		if ( serviceReceiver != null )
		{
			broadcastManager.unregisterReceiver( serviceReceiver );
			serviceReceiver = null;
		}

		if ( ringtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		if ( infoTask != null )
		{
			infoTask.cancel( true );
			infoTask = null;
		}
		pendingInfoItem = null;

		// The service reference is kept across stops and dropped only here.
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onTrackSelected( int itemIndex )
	{
		// Negative indices from the adapter are ignored.
		if ( itemIndex < 0 )
		{
			return;
		}

		// Simulate activation of track
		playTrackAt( itemIndex );

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu( ContextMenu menu, int itemIndex )
	{
		AudioItem item;

		// An invalid index leaves the menu empty with no header; a missing item keeps the other
		// entries under a generic header.
		if ( playlist != null && playlist.isValidIndex( itemIndex ) )
		{
			item = playlist.getItem( itemIndex );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );
				// Each entry's group id selects the action in onContextItemSelected and its item
				// id carries the track index.
				menu.add( 6, itemIndex, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			// The ringtone entry needs phone support; the other entries depend only on their
			// flags.
			if ( ringtoneAllowed && hasPhoneService() )
			{
				menu.add( 1, itemIndex, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationAllowed )
			{
				menu.add( 2, itemIndex, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmAllowed )
			{
				menu.add( 3, itemIndex, 0, R.string.audio_context_menu_alarm_sound );
			}
			if ( shareAllowed )
			{
				menu.add( 4, itemIndex, 0, R.string.audio_context_menu_share );
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action;

			action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if ( !isPlayingThisPlaylist() )
			{
				return;
			}

			if ( "com.pelsara.nada.dering.lucu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				String nowPlayingText = intent.getStringExtra( "com.pelsara.nada.dering.lucu.extra.NOW_PLAYING_TEXT" );
				// Empty text becomes no_track; when the service is stopped and a real title is
				// already shown, new text clears the title instead. Example: Stopped with title
				// "Song" shows "".
				if ( nowPlayingText == null || nowPlayingText.length() == 0 )
				{
					// No info available
					nowPlayingText = getString( R.string.no_track );
				}
				else
				{
					if ( audioService != null )
					{
						if ( audioService.getPlayerState() == AudioService.PlayerState.Stopped )
						{
							if ( statusText != null )
							{
								if ( !statusText.equals( getString( R.string.no_track ) ) )
								{
									nowPlayingText = "";
								}
							}
						}
					}
				}
				setTrackTitle( nowPlayingText );
			}
			else if ( "com.pelsara.nada.dering.lucu.broadcast.ERROR".equals( action ) )
			{
				String message = intent.getStringExtra( "com.pelsara.nada.dering.lucu.extra.ERROR_MESSAGE" );

				if ( message != null )
				{
					setTrackTitle( message );
				}
			}
			else if ( "com.pelsara.nada.dering.lucu.broadcast.POSITION_CHANGED".equals( action ) )
			{
				int position;

				// Position updates are applied only while the seek bar is cached.
				if ( seekBar != null )
				{
					position = intent.getIntExtra( "com.pelsara.nada.dering.lucu.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormat.format( position ) );
				}
			}
			else if ( "com.pelsara.nada.dering.lucu.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateTag;
				RecyclerView.Adapter adapter;

				stateTag = intent.getStringExtra( "com.pelsara.nada.dering.lucu.extra.STATE" );
				intent.getIntExtra( "com.pelsara.nada.dering.lucu.extra.PLAYER_TYPE", 0 );

				// valueOf needs an exact PlayerState name in the STATE extra.
				switch ( AudioService.PlayerState.valueOf( stateTag ) )
				{
					case Playing:

						updatePlayerControls();

						// Playing refreshes all controls, shows Pause and stops blinking; Paused
						// shows Play and starts blinking.
						updatePlayPauseButtons( true );
						stopBlinking();
						break;

					case Paused:

						updatePlayPauseButtons( false );
						if ( blinker != null )
						{
							blinker.start();
						}
						break;

					case Stopped:

						// Stopped looks the seek bar up again if needed, resets time and buttons,
						// and blanks any title other than no_track.
						if ( seekBar == null )
						{
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						}
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );

						updatePlayPauseButtons( false );
						stopBlinking();

						if ( statusText != null )
						{
							if ( !statusText.equals( getString( R.string.no_track ) ) )
							{
								setTrackTitle( "" );
							}
						}
						break;

					case Preparing:

						if ( audioService != null )
						{
							// Preparing shows Pause before sound starts and resets the position to
							// 0:00.
							setTrackTitle( audioService.getNowPlayingText() );
						}

						updatePlayPauseButtons( true );

						stopBlinking();
						if ( seekBar != null )
						{
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						break;

					default:
						break;

				}

				// Rows are redrawn after every state change so their status follows the player.
				adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action;

			action = intent.getAction();
			if ( "com.pelsara.nada.dering.lucu.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.pelsara.nada.dering.lucu.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}

	}

	/**
	 * Receives the playlist manager's results; loaded and expanded playlists replace this
	 * activity's playlist, take the stored modes, and go to the service and the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action;
			String statusTag;
			PlaylistStatus status;
			boolean isSyncNeeded;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist loadedPlaylist;

			action = intent.getAction();
			if ( "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Worked out before the playlist is replaced: true when the service has no
				// playlist or holds one equal to the old list. Example: service and activity both
				// on list A, so the loaded version of A is pushed to the service.
				isSyncNeeded = (audioService != null) && ( (audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs( playlist ) );

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				// The loaded playlist comes from the manager's static slot, not the intent.
				loadedPlaylist = Audio539589_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist keeps the playing track's index; the file is then saved
					// again with the current modes.
					syncServicePlaylist( playlist );

					refreshPlaylistView();
					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );

					// Update playlist file
					savePlaylistFile();

					// A direct handover follows, which also covers a service that had no playlist.
					if ( isSyncNeeded )
					{
						// Sync with player service
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}

					// Update controls
					updatePlayerControls();
					// A paused service on the new playlist starts the blink, as onServiceConnected
					// does.
					if ( audioService != null )
					{
						if ( isPlayingThisPlaylist() &&
								audioService.getPlayerState() == AudioService.PlayerState.Paused )
						{
							if ( blinker != null )
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ( "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// Expand while in foreground
				expandPlaylist();
			}
			else if ( "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				// Same steps as for a loaded playlist, without saving or refreshing the controls;
				// the busy state ends whether or not a playlist arrived.
				isSyncNeeded = (audioService != null) && ( (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs( playlist )) );

				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				loadedPlaylist = Audio539589_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );

					refreshPlaylistView();
					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );

					if ( isSyncNeeded )
					{
						// Sync with player service
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ( "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.pelsara.nada.dering.lucu.Audio539589.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				statusTag = intent.getStringExtra( "com.pelsara.nada.dering.lucu.PlaylistManager.extra.STATUS" );
				if ( statusTag != null )
				{
					// valueOf needs an exact PlaylistStatus name; only an expansion error ends the
					// busy state.
					status = PlaylistStatus.valueOf( statusTag );
					switch ( status )
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
						{
							break;
						}

						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}
}
