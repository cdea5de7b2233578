/*
 * Shows an audio playlist, plays it through a bound playback service and keeps per-track cache
 * records in step through a bound cache service, mirroring the player's state in a control row
 * (seek bar, times, title, play/pause, shuffle and repeat indicators). The playlist is either
 * built at once from resource arrays or obtained from a separate playlist manager service that
 * loads, expands and saves a JSON file and answers with local broadcasts; the receiver then adopts
 * the manager's static current playlist. onStart binds both services and registers three
 * receivers, and onStop saves, cancels the cache sync task, unbinds and unregisters, so
 * connections and receivers exist only between those two calls. Shuffle and repeat modes are
 * stored in a named preferences file and copied onto every playlist that arrives. Context-menu
 * items carry the track position as their id and the action as their group, driving ringtone
 * setting, sharing, track info dialogs, downloads and per-track playback.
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
 * The activity serves as the click listener for every control button and as both adapter
 * listeners; refreshPlaylistAdapter passes this for all three roles.
 */
public class Audio539587 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistActionListener
{
    /**
     * Turns the playlist manager's results into UI changes: a loaded or expanded list replaces the
     * current one but keeps the stored shuffle and repeat modes, a failed load falls back to
     * expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A saved playlist was loaded. serviceOnThisList has to be computed before playlist is
            // reassigned, because it compares the service's list with the old one. It is true when
            // the service has no list or is on this activity's list.
            if ("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service is using this activity's playlist (or none at all)
                boolean serviceOnThisList = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                // The modes come from the named preferences before the swap, so the incoming list
                // takes the user's stored settings instead of whatever the file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands results over through a static slot; savePlaylist and
                // expandPlaylist fill the same slot from this side before starting the manager.
                Playlist newPlaylist = Audio539587_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is given the new list first so that playerState and the current
                    // index can be carried over before the adapter draws the rows.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written straight back so the saved file holds the modes
                    // applied just above.
                    savePlaylist();

                    // A service that was on some other playlist is left alone; only an idle
                    // service or one on the old list is switched to the new object, with no resume
                    // offset.
                    if (serviceOnThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // updatePlaybackUi re-reads service state for the new list; a paused player on
                    // this list then starts the time text blinking as it does after a fresh
                    // connect.
                    updatePlaybackUi();
                    if (audioService != null && isServiceOnCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so the manager is asked to rebuild from resources; that
                // answer comes back here as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption steps as the loaded case but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean serviceOnThisList = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio539587_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceOnThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress is ended even when the manager has no list, closing what
                // expandPlaylist opened with showRefreshAction.
                hideRefreshAction();
            }
            else if ("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for a name that isn't one.
                String statusString = intent.getStringExtra(
                        "com.pelsara.nada.dering.lucu.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    // Only an expansion failure changes the screen, by stopping the refresh
                    // progress; load and save failures leave everything as it is.
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.pelsara.nada.dering.lucu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelsara.nada.dering.lucu.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors playback service broadcasts into the control row. Every broadcast is dropped unless
     * the service is on this activity's playlist, so playback of another list never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react to broadcasts about this activity's playlist
            if (isServiceOnCurrentPlaylist() == false) {
                return;
            }

            if ("com.pelsara.nada.dering.lucu.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.STATE");
                intent.getIntExtra("com.pelsara.nada.dering.lucu.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; Enum.valueOf throws for a null
                // or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
                switch (state) {
                // A new track is starting: show its title, show the pause button, stop any blink
                // and put the bar and time back at the start.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(_DEFAULT_TIME_TEXT);
                    break;
                // On stop the title is blanked unless it already shows the no-track text, so that
                // placeholder survives a stop while a finished track's title does not.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    if (statusText != null) {
                        if (statusText.equals(
                                getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                // Paused keeps the current position on screen but blinks the time text via
                // titleBlinker until playback resumes or stops.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTitleBlink();
                    break;
                default:
                    break;
                }
                // recyclerView is set in onCreate and never cleared, so it is not null-checked
                // here; the adapter may still be missing before a playlist arrives.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // At least the current track in the playlist changed so
                    // dispatch an item changed to the adapter.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.pelsara.nada.dering.lucu.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the SeekBar progress
                if (seekBar != null) {
                    // A broadcast without the position extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.pelsara.nada.dering.lucu.extra.SEEK_POSITION",
                            _FIRST_VALID_SEEK_POSITION);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.pelsara.nada.dering.lucu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.pelsara.nada.dering.lucu.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. Non-empty text that arrives while
                // the player is stopped and the title isn't the placeholder becomes blank, so a
                // stopped player shows no leftover title; for example "Song" after a stop shows
                // "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && statusText.equals(getString(R.string.no_track)) == false
                        ) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.pelsara.nada.dering.lucu.broadcast.ERROR".equals(action)) {
                // The service's error message takes the title's place; a broadcast with no message
                // leaves the title unchanged.
                String error = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles cache records for every playlist item off the main thread: records whose files
     * vanished or whose caching was disabled are reset, queued items may start downloading, and
     * the playing state of the service's current item is copied in. The activity field must be set
     * before execute, as cacheConnection does. It reads the activity's fields from the worker
     * thread and returns a Boolean telling onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio539587 activity;

        @Override
        protected final Object doInBackground(Object[] parms)
        {
            Playlist playlist = activity.playlist;
            boolean dirty = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Both download settings are read once per run, so a change made while the loop
                // runs applies only to the next sync.
                boolean enabled = DownloadSettings.isEnabled();
                boolean autodownload = DownloadSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean onCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    if (onCurrentPlaylist) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays a different list, AudioItem.none() is used as the
                        // current item, so currentAudioItemMatch is false for every row of this
                        // list.
                        currentAudioItem = AudioItem.none();
                    }
                    int n = activity.playlist.size();

                    // The loop checks isCancelled on each item, so the cancel(true) in onStop ends
                    // it between items.
                    for (int i = 0; i < n && isCancelled() == false; ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean currentAudioItemMatch = item.matches(currentAudioItem);

                        if (activity.audioCacheService.isKnown(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A pinned record stays pinned only while caching is enabled and its
                            // file is still in the cache directory; otherwise setDownloaded(false)
                            // is called on it.
                            if (cacheItem.pinned) {
                                // If this is a pinned item, make sure it still exists
                                if (!(enabled && activity.cacheFileExists(cacheItem.fileName))) {
                                    // It's not enabled anymore or the file is missing. Unpin it
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    dirty = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unpinned record marked DOWNLOADED is confirmed with
                                // setDownloaded(true) when its file exists and caching is on,
                                // otherwise reset to NONE; either way the row is marked dirty.
                                if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }

                            // Now see if the cached state is something that is expected
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a queued item starts downloading only when it
                            // is cacheable and not a stream.
                            if (autodownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && item.type.isStream() == false) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (onCurrentPlaylist == false || currentAudioItemMatch == false))
                            {
                                // A record still saying PLAYING or STREAMING for an item the
                                // service isn't on is moved to STOPPED, so only one row shows as
                                // active.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }

                        // The current item gets the service's playback state.
                        if (onCurrentPlaylist && currentAudioItemMatch) {
                            // The service's current item takes STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other player state the continue
                            // below skips marking dirty.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }
                            dirty = true;
                        }
                    }
                }
                else {
                    // No playback service is bound, so only the file and setting checks run and no
                    // playback states are written.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n && isCancelled() == false; ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isKnown(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                // A pinned item whose file is present needs no change and does not
                                // make the run dirty.
                                if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            }
                            else {
                                // Unpinned records in any state other than DOWNLOADED are skipped
                                // here; with no service there is no playback state to correct.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            dirty = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result is boxed because the raw AsyncTask passes Objects; onPostExecute unboxes
            // it.
            return new Boolean(dirty);
        }

        @Override
        protected final void onPostExecute(Object dirty)
        {
            Boolean b = (Boolean) dirty;

            // Rows are redrawn only when the task wasn't cancelled and at least one record
            // changed.
            if (isCancelled() == false && b && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * -1 means the app name resource hasn't been looked up yet; onCreate fills it once through
     * AppInfo.
     */
    int           appNameId = -1;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Shown in the time fields whenever the service reports no position or duration.
     */
    private static final String _DEFAULT_TIME_TEXT = "0:00";
    /**
     * Used by POSITION_CHANGED broadcasts that lack a position extra.
     */
    private static final int    _FIRST_VALID_SEEK_POSITION = 0;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int    DIALOG_TRACK_INFO = 2;
    private static final int    DIALOG_MODAL_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int    REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same constant.
     */
    private static final String _SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String _SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String _SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String _SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String _SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String _SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String _SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String _SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String _SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String _SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String _SAVED_STATUS_TEXT = "StatusText";

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Name passed to the cache service's switchFile when the cache connection opens.
     */
    private static final String _CACHE_FILENAME = "audio_cache.dat";
    private static final String _ACTIVITY_TYPE = "Audio";

    /**
     * Background color of the music controls, set from the toolbar swatch.
     */
    private int         toolbarColor;
    /**
     * Both colors start at the same fixed value; applyToolbarTheme may replace them from the theme
     * or a swatch, and the indicators use them to show on and off.
     */
    private int         activeColor = -536870913;
    private int         inactiveColor = -536870913;

    /**
     * Both are -1 when no ringtone request is pending; otherwise they hold the menu group and
     * track position across permission dialogs and the trip to the system settings screen.
     */
    private int         pendingRequestCode = -1;
    private int         pendingRingtoneIndex = -1;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View        trackInfoView;

    private PlayerType  playerType = PlayerType.STREAM;

    private Toast       toast = null;

    /**
     * True while the track info dialog is open; set in showTrackInfo and cleared by the dialog's
     * OK and cancel listeners.
     */
    boolean             showingTrackInfo;
    String              trackInfoTitle;
    String              trackInfoAlbum;
    String              trackInfoArtist;
    /**
     * Tags from the last file lookup; setTrackInfo consumes and clears them so they can't leak
     * into the next item's dialog.
     */
    private TrackInfo   trackTags;
    String              trackInfoYear;
    String              trackInfoShoutcast;
    String              trackInfoDescription;
    int                 trackInfoScrollY;
    /**
     * Mirrors the text last given to setTrackTitle; several places compare it with the no-track
     * placeholder to decide whether to replace the title.
     */
    private String      statusText;

    /**
     * Track index from the launch intent, -1 when none; playbackConnection or
     * refreshPlaylistAdapter plays it once and resets it.
     */
    private int         autoPlayTrack = -1;

    /**
     * Item whose info is being fetched, or queued to be fetched, for the progress dialog; it is
     * saved in the bundle so a rotation restarts the lookup.
     */
    AudioItem           pendingItem;

    /**
     * Running lookup task; onDestroy and the progress dialog's cancel listener cancel it.
     */
    TrackInfoTask       currentInfoTask;
    /**
     * Stream uri whose Shoutcast lookup is skipped; volatile so a write from one thread is seen by
     * reads on another.
     */
    volatile String     lastBadUrl;

    /**
     * The list this screen shows; replaced by loaded or expanded lists and by the service's own
     * copy when both describe the same playlist.
     */
    private Playlist    playlist;

    /**
     * True when the track resources call for expansion by the playlist manager rather than a
     * direct build.
     */
    private boolean     playlistExpandable;
    /**
     * Requests a start from track 0 once the service and list are both ready; onCreate resets it
     * to false.
     */
    private boolean     autoPlayPending;
    private boolean     activityPaused;
    /**
     * serviceBinding is set before bindService and serviceBound once connected; onStop unbinds
     * when either is set, then clears both.
     */
    private boolean     serviceBound = false;
    private boolean     serviceBinding = false;
    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady asks
     * onCreateOptionsMenu to show its progress once the menu exists.
     */
    private boolean     needRefreshAction;
    private boolean     startProgressWhenReady;
    /**
     * Switches for the context-menu entries; onCreateTrackContextMenu adds an entry and
     * onContextItemSelected acts on it only when its switch is on.
     */
    private boolean     ringtoneEnabled = true;
    private boolean     notificationEnabled = true;
    private boolean     alarmEnabled = true;
    private boolean     shareEnabled = false;
    private boolean     showShareAction = false;

    /**
     * Flipped on each blinker tick so the time text alternates between shown and hidden.
     */
    private boolean     blinkVisible = false;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int         displayRotation = -1;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when refresh is
     * removed from the menu.
     */
    private MenuItem    refreshItem;

    /**
     * Views found lazily by their setters; onStop clears trackTitleView and seekBar so the next
     * use finds them again.
     */
    private SeekBar             seekBar;
    private TextView            currentTimeView;
    private TextView            totalTimeView;
    private TextView            trackTitleView;
    private ImageButton         playButton;
    private ImageButton         pauseButton;

    /**
     * Created with the activity on the main thread, so its posts run on the main looper; lookup
     * callbacks use it to touch dialogs and toasts.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Each receiver is non-null exactly while registered, from onStart to onStop.
     */
    private LocalBroadcastManager       broadcastManager;
    private SetRingtoneReceiver         setRingtoneReceiver;
    private AudioServiceReceiver        audioServiceReceiver;
    private PlaylistManagerReceiver     playlistReceiver;

    /**
     * Taken from the binder on connect; only onDestroy clears it, so it can outlive a disconnect.
     */
    private AudioService                audioService;
    private AudioCacheService           audioCacheService;

    /**
     * Set on connect and cleared in onStop and on disconnect; onStart binds the cache service
     * again when it is false.
     */
    private boolean                     cacheBound;
    private CacheSyncTask               cacheSyncTask;

    private AudioCacheControl           cacheControl;
    /**
     * Toggles the current-time text each time the blinker fires; stopTitleBlink stops it and
     * forces the text visible so it never stays hidden.
     */
    private TimedBlinker        titleBlinker = new TimedBlinker(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView == null) {
                        return;
                    }
                    // The text is shown when the flag is true and hidden otherwise, then the flag
                    // flips; from false, the first tick hides it and the second shows it.
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            });

    /**
     * Polls the service position while playing and reposts itself every 1000 ms; once the player
     * is not playing it doesn't reschedule and the loop ends.
     */
    private Runnable seekUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null || seekBar == null) {
                return;
            }

            int currentPosition = audioService.getCurrentPosition();
            // A position of -1 means the service has none, so the time text falls back to the
            // default.
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormat.format(currentPosition));
            }
            else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(_DEFAULT_TIME_TEXT);
            }

            if (audioService.isPlaying() == true) {
                // Posting on the seek bar runs the next poll on the main thread through the view's
                // handler.
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * On connect the service reference is taken from the binder, the controls are refreshed, and
     * the playlists are reconciled: an empty service gets this list, a service already on the same
     * playlist has its copy adopted here, and a service on another list is left alone. Autoplay
     * runs last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Both connections cast the binder to AudioCacheBinder and read the service through
            // its serviceReference.
            AudioCacheBinder binder = (AudioCacheBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isServiceOnCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist playerList = audioService.getPlaylist();
                // An idle or empty service simply takes this list, with no start offset and no
                // pending resume.
                if (playerList == null || playerList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }
                else if (playlist.isSameAs(playerList)) {
                    // Adopt the service's copy of this playlist
                    playlist = playerList;
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);

                    // The adapter is pointed at the adopted object so rows read the index the
                    // service advances.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerList);
                    }
                }
                // A track from the launch intent wins over a pending start from track 0; each
                // request is used once and then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag drops; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * On connect it moves the cache service to the shared cache file, merges this activity's own
     * cache file, then starts a fresh sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            AudioCacheBinder binder = (AudioCacheBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.switchFile(_CACHE_FILENAME);
            audioCacheService.mergeFile("Audio539587_cache.dat");

            // The sync task starts only after both file calls have returned; a new task is made
            // per connect, and onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio539587.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheControl = null;
        }
    };

    /**
     * Builds the event name by lowercasing the type and adding a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the controls, restores saved state and then picks the playlist source: with the
     * manager idle, an expandable list is loaded from its saved file, while a fixed list is built
     * at once from resources; with the manager busy, only the refresh flags are set. The service
     * connection later plays any requested track.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Track info is shown or still being fetched
        boolean trackInfoPending;

        setToolbarTitle(R.string.Audio539587_activity_title);

        // The music controls are inflated from a stub into this layout; if inflation yields no
        // view the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id its own layout gives it.
            stub.setInflatedId(View.NO_ID);

            View oInflated = stub.inflate();
            if (oInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons missing from the layout are skipped, so every later use of playButton or
        // pauseButton checks for null.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton v = (ImageButton) findViewById(R.id.prev);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.next);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = (ImageButton) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setOnClickListener(this);
        }

        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is resolved once and reused for share text fallbacks.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // trackInfoPending becomes true when the dialog was open or a lookup was in progress,
        // which blocks a forced reload of the list below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(
                    _SAVED_SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;

            lastBadUrl = savedInstanceState.getString(_SAVED_LAST_BAD_HTML);

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(
                    _SAVED_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(
                    _SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(
                    _SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(
                    _SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(
                    _SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(
                    _SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(
                    _SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(
                    _SAVED_TRACK_INFO_SCROLL_Y, 0);

            // A restored title is shown at once, before any service broadcast arrives.
            this.statusText = savedInstanceState.getString(
                    _SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags use literal keys; onSaveInstanceState writes the same strings.
            this.startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // A missing AutoPlayTrack extra gives -1, meaning nothing to autoplay.
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A new load or build starts only when the manager isn't already loading or expanding;
        // otherwise its answer will arrive through playlistReceiver.
        if (!Audio539587_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio539587_track_types, R.array.Audio539587_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved list may be up to 86,400,000 ms old, that is 24 * 60 * 60 * 1000, one
                // day.
                long maxPlaylistAge = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || trackInfoPending) {
                    // The dialogs must be showing or saved so do not expand
                    maxPlaylistAge = 0;
                }
                loadPlaylist(maxPlaylistAge);
            }
            else {
                // A fixed list is built synchronously with the same name, modes and owner that
                // expandPlaylist uses, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio539587/playlist_981084_616434_539587";
                expander = expander.fromResources(this, R.array.Audio539587_track_files,
                        R.array.Audio539587_track_titles,
                        R.array.Audio539587_track_descriptions,
                        R.array.Audio539587_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // On recreation these flags already came from the bundle, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio539587_track_types, R.array.Audio539587_track_files);
                needRefreshAction = playlistExpandable;
            }

            // See if playlist expanding is still happening
            if (Audio539587_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout llContentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, llContentAd);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 derives the control colors from the theme rather than from a swatch.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The lookup task is cancelled with interruption so no callback reopens a dialog for a
     * destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Scroll position and playback state go to preferences each time the activity pauses.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        activityPaused = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * When the user returns to a stopped activity with an expandable list, the manager's stored
     * status picks the action: EXPANDED expands again and SAVED loads with a one-day limit; any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio539587_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Binding is skipped while a bind is already pending or connected, so repeated starts don't
     * stack bindings; receivers are created and registered once per start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;

            Intent audioIntent = new Intent("com.pelsara.nada.dering.lucu.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound again on each start after onStop cleared cacheBound.
        if (cacheBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsara.nada.dering.lucu.broadcast.STATE_CHANGED");
            filter.addAction("com.pelsara.nada.dering.lucu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelsara.nada.dering.lucu.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelsara.nada.dering.lucu.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelsara.nada.dering.lucu.broadcast.ERROR");
            // With DEFAULT in the filter, broadcasts that carry that category still match; those
            // with no category match regardless.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio539587.AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelsara.nada.dering.lucu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelsara.nada.dering.lucu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio539587.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // If the service hasn't connected yet this shows the disabled, no-track state;
        // playbackConnection refreshes again on connect.
        updatePlaybackUi();
    }

    /**
     * Teardown in order: save the playlist unless the manager is busy, cancel the sync task,
     * unbind both services, unregister receivers and drop cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, since expansion already
        // saves its result.
        if (playlistExpandable) {
            if (Audio539587_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The playback connection is unbound even when only a bind is pending, and both flags are
        // cleared so the next onStart binds anew.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound even before it connected, as onStart always binds it.
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Make sure our UI stuff goes away too
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

        /**
         * -1 means derive the active color from the theme's primary color, which happens only when
         * a toolbar theme is set; any other value is used directly. The inactive color is the
         * theme's secondary color for that active color, or the active color itself without a
         * theme. Play, pause, prev, next and texts take the active color, the indicators the
         * inactive one.
         */
        private void applyToolbarTheme(int swatchColor)
        {
            if (swatchColor == -1) {
                int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
                if (themeResId != 0) {
                    // There's an override, make sure to calculate the toolbar colors
                    swatchColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, themeResId));
                    activeColor = swatchColor;
                }
            }
            else {
                activeColor = swatchColor;
            }
            inactiveColor = activeColor;
            // The theme is looked up again here because the swatch branch above skips the first
            // lookup.
            int themeResId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                inactiveColor = ThemeAttrs.getSecondaryColor(
                        ThemeAttrs.getThemedContext(this, themeResId), activeColor);
            }
            ImageView iv = (ImageView)findViewById(R.id.play);
            if (iv != null) {
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            iv = (ImageView)findViewById(R.id.pause);
            if (iv != null) {
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            TextView tv = (TextView) findViewById(R.id.track_title);
            if (tv != null) {
                tv.setTextColor(activeColor);
            }
            tv = (TextView) findViewById(R.id.time_current);
            if (tv != null) {
                tv.setTextColor(activeColor);
            }
            iv = (ImageView)findViewById(R.id.prev);
            if (iv != null) {
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            iv = (ImageView)findViewById(R.id.next);
            if (iv != null) {
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            // The indicators start inactive; updateShuffleIndicator and updateRepeatIndicator
            // recolor them to match the modes.
            iv = (ImageView)findViewById(R.id.indicator_shuffle);
            if (iv != null) {
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            iv = (ImageView) findViewById(R.id.indicator_repeat);
            if (iv != null) {
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            tv = (TextView)findViewById(R.id.time_total);
            if (tv != null) {
                tv.setTextColor(activeColor);
            }
        }

    @Override
    public void onRequestPermissionsResult(
            int                 requestCode,
            String[]            permissions,
            int[]               grantResults)
    {
        // The request code is the context-menu group passed by checkPermissionAndSetRingtone.
        // Code 3 maps to TYPE_ALARM, whose value is 4, so code and type differ there.
        int type;
        switch (requestCode) {
        case 1:
            // Only the first grant result is checked, since each request asks for the single
            // storage permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                type = RingtoneManager.TYPE_RINGTONE;
                setRingtoneFromItem(
                        pendingRingtoneIndex, type);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                type = RingtoneManager.TYPE_NOTIFICATION;
                setRingtoneFromItem(
                        pendingRingtoneIndex, type);
            }
            break;
        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                type = RingtoneManager.TYPE_ALARM;
                setRingtoneFromItem(
                        pendingRingtoneIndex, type);
            }
            break;
        // Codes other than the three ringtone groups belong to the base class; the pending fields
        // below are cleared for them too.
        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            break;
        }

        // Make sure this is clear
        pendingRequestCode = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A background swatch of -1 leaves the controls' background as it was; the title swatch goes
     * to applyToolbarTheme, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgSwatchColor, int titleSwatchColor)
    {
        if (bgSwatchColor != -1) {
            toolbarColor = bgSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleSwatchColor);
    }

    /**
     * On return from the write-settings screen a granted permission resumes the pending ringtone
     * request through the storage check; a refusal drops it. The base class sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneIndex != -1) {
                    checkPermissionAndSetRingtone(
                            pendingRequestCode, pendingRingtoneIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return _ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio539587_activity_title);
    }

    /**
     * The share item is forced into the toolbar with an icon only when showShareAction is set,
     * otherwise removed. The refresh item is kept and remembered when needRefreshAction is set,
     * and progress deferred by showRefreshAction is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Storing refreshItem here is what lets showRefreshAction and hideRefreshAction act on the
        // menu later.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entry matching the stored shuffle and repeat modes is
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;
        int id;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                mode = getShuffleMode();
                // default sits before SHUFFLE, so any mode other than SEQUENTIAL checks the
                // shuffle-on entry.
                switch (mode) {
                case SEQUENTIAL:
                    id = R.id.shuffle_mode_off;
                    break;
                default:
                case SHUFFLE:
                    id = R.id.shuffle_mode_on;
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                repeat = getRepeatMode();
                switch (repeat) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.share:
            // With a prepared service the text is the listening_to string around its now-playing
            // title, unless that title is empty or the placeholder, plus a space and the current
            // uri when it is shareable. Otherwise the playlist's current item is used, and an
            // empty result falls back to the app name.
            String text = "";

            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && title.equals(getString(R.string.no_track)) == false)
                {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareableUrl()) {
                    String url = currentItem.uri;
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text += url;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(currentItem);
                }
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    text);
            startActivity(shareIntent);
            break;
        case R.id.refresh:
            // The list's scroll and playback state are saved before the manager rebuilds the list.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;
        // Shuffle choices change the mode and still report unhandled, so the base class also sees
        // the item.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        // Repeat choices apply only when a playlist exists; without one the item goes to the base
        // class.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                handled = false;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            break;
        default:
            handled = false;
            break;
        }

        // Unhandled items go to the base class, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Context items carry the track position as their id and the action as their group: 1–3 set a
     * sound, 4 shares, 6 shows info, 11 downloads and plays, 12 downloads, 13 cancels a download,
     * 14 and 15 play, 16 pauses or resumes, 17 stops, 18 restarts, 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;

        int position = item.getItemId();
        // An id of -1 is not a track entry, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        // Setting a sound needs write-settings first, then storage; without write-settings the
        // user is sent to system settings and onActivityResult resumes the request.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }
                return true;
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
                return true;
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
                return true;
            }
            break;
        // Shares a text built from the selected item; a missing item or playlist shows an error
        // toast instead.
        case 4:
            if (shareEnabled) {
                String text = "";

                if (playlist != null) {
                    AudioItem audioItem =
                            playlist.getItem(position);
                    if (audioItem != null) {
                        text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    AppInfo.getAppName(this, appNameId));
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        // Info starts by remembering the item and showing the progress dialog; onPrepareDialog
        // then launches the lookup for pendingItem.
        case 6:
            if (playlist != null) {
                AudioItem audioItem =
                        playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isStream();
                    // Get the track info
                    pendingItem = audioItem;
                    showDialog(DIALOG_MODAL_PROGRESS);
                }
            }
            break;
        // Download-and-play: a PLAY intent for this track is wrapped in a PendingIntent that the
        // cache service fires after the download, together with a load intent so the service can
        // reload the saved list first. Only cacheable non-stream items qualify, and the item
        // counts as handled in every case.
        case 11:
            if (playlist != null) {
                AudioItem audioItem =
                        playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                    // Separate IdGenerator codes keep the two PendingIntents distinct, since
                    // PendingIntents with equal request codes and matching intents are shared.
                    int requestCode = IdGenerator.next();
                    Playlist playlistData = playlist;
                    String audioTitle = audioItem.title;
                    intent = new Intent("com.pelsara.nada.dering.lucu.audio.action.PLAY", null, this,
                            AudioService.class);
                    intent.putExtra("com.pelsara.nada.dering.lucu.extra.TRACK_INDEX", position);
                    intent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYER_TYPE", 0);

                    if (playlistData != null) {
                        intent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYLIST_ID", playlistData.id);
                    }
                    intent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio539587_PlaylistManager.getActionPrefix());
                    if (audioTitle != null && audioTitle.isEmpty() == false) {
                        intent.putExtra("com.pelsara.nada.dering.lucu.extra.TITLE", audioTitle);
                    }

                    // Let the service reload the playlist when it autoplays the download
                    Intent loadIntent = Audio539587_PlaylistManager.createLoadIntent(this, "Audio539587_playlist.json");
                    intent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(
                            this, requestCode, intent, 0);
                    if (pendingIntent != null) {
                        // A bound cache service takes the download call directly; otherwise the
                        // service is started with a DOWNLOAD intent carrying the same autoplay
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false,
                                    true, pendingIntent);
                        }
                        else {
                            // Start the audio cache service directly
                            intent = new Intent("com.pelsara.nada.dering.lucu.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.pelsara.nada.dering.lucu.extra.AUTOPLAY", true);
                            intent.putExtra("com.pelsara.nada.dering.lucu.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;
        // Download only, with autoplay false; the bound service is called directly, or started
        // with an intent when not bound.
        case 12:
            // Cache this file
            if (playlist != null) {
                AudioItem audioItem =
                        playlist.getItem(position);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                        return true;
                    }
                    intent = new Intent("com.pelsara.nada.dering.lucu.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.pelsara.nada.dering.lucu.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;
        // Cancelling needs a bound cache service; without one the item falls through as handled.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem =
                        playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            break;
        // Both groups play the chosen track through playTrack.
        case 14:
        case 15:
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause or resume applies only to the service's current track on this playlist; other rows
        // are ignored.
        case 16:
            if (audioService != null && playlist != null) {
                boolean togglePause = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                if (togglePause) {
                    // The pause/resume refers to the current track and audio is loaded in the service
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
        // Stop likewise acts only when the row is the current track of the service's list.
        case 17:
            if (audioService != null && playlist != null) {
                boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                if (isCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                    return true;
                }
            }
            break;
        // Restart from zero: the current track seeks to 0 and has its cached progress reset, while
        // another track only has its cached progress reset, which needs the cache service. Rows
        // are redrawn only when something changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean marked = false;
                boolean audioServiceNotified = false;
                boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position);
                if (isCurrentTrack) {
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        String uri = playlist.getUri(position);
                        audioCacheService.setProgress(uri, 0);
                    }
                    audioServiceNotified = true;
                }
                else if (audioCacheService != null) {
                    String uri = playlist.getUri(position);
                    audioCacheService.setProgress(uri, 0);
                    marked = true;
                }
                if (audioServiceNotified || marked) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
            }
            break;
        // Deletion goes straight to a bound cache service, otherwise through a DELETE intent that
        // starts it.
        case 19:
            if (playlist != null) {
                AudioItem audioItem =
                        playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                        return true;
                    }
                    intent = new Intent("com.pelsara.nada.dering.lucu.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI", audioItem.uri);
                    startService(intent);

                    return true;
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Known groups whose conditions failed still report the item as handled.
        return true;
    }

    /**
     * The parent is checked with the "material" key through the shared static checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves everything onCreate restores: the item being looked up, the skipped stream uri, the
     * dialog flag, track info texts, menu flags and the title. The scroll offset is saved only
     * while the dialog is open and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle oSavedInstanceState)
    {
        super.onSaveInstanceState(oSavedInstanceState);
        if (pendingItem != null) {
            // The track info for this item is still being fetched
            oSavedInstanceState.putParcelable(_SAVED_GETTING_TRACK_INFO,
                    pendingItem);
        }

        oSavedInstanceState.putString(_SAVED_LAST_BAD_HTML, lastBadUrl);
        oSavedInstanceState.putBoolean(_SAVED_SHOWING_TRACK_INFO,
                showingTrackInfo);

        // Save the scroll location
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                oSavedInstanceState.putInt(_SAVED_TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }

        oSavedInstanceState.putString(_SAVED_TRACK_INFO_TITLE,
                trackInfoTitle);
        oSavedInstanceState.putString(_SAVED_TRACK_INFO_ALBUM,
                trackInfoAlbum);
        oSavedInstanceState.putString(_SAVED_TRACK_INFO_ARTIST,
                trackInfoArtist);
        oSavedInstanceState.putString(_SAVED_TRACK_INFO_YEAR,
                trackInfoYear);
        oSavedInstanceState.putString(_SAVED_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        oSavedInstanceState.putString(_SAVED_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);

        oSavedInstanceState.putBoolean("StartProgressWhenActionReady",
                this.startProgressWhenReady);

        oSavedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);

        oSavedInstanceState.putBoolean("PlaylistIsExpandable",
                this.playlistExpandable);

        oSavedInstanceState.putString(_SAVED_STATUS_TEXT, statusText);
    }

    /**
     * The info dialog inflates a fresh view on each creation and clears showingTrackInfo on OK or
     * cancel. The progress dialog's cancel stops the running lookup and removes the dialog so the
     * next show creates it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog pd;
        Dialog dlg = null;

        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

            dlg = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(
                    android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            break;
        case DIALOG_MODAL_PROGRESS:
            pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // With no running task the cancel leaves pendingItem and the dialog
                            // registration untouched.
                            if (currentInfoTask != null) {
                                currentInfoTask.cancel(true);
                                currentInfoTask = null;
                                pendingItem = null;
                                Audio539587.this.removeDialog(DIALOG_MODAL_PROGRESS);
                            }
                        }

                    });
            dlg = pd;
            break;
        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills each section from the fields, hiding
     * a section's heading, line and text when its value is empty. For the progress dialog it
     * starts the lookup for pendingItem, so each show launches a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);
        View headingView;
        View lineView;
        TextView tv;

        switch (id) {
        case DIALOG_TRACK_INFO:
            // A dialog restored after a rotation while no longer meant to be open is left
            // unfilled.
            if (showingTrackInfo == false || trackInfoView == null) {
                return;
            }

            // A missing or empty title shows the no-title string instead.
            tv = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (tv != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                }
                else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }
            // Artist, album, year, Shoutcast and description repeat one pattern: visible with text
            // when the value is non-empty, otherwise all three views gone.
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        sv.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_MODAL_PROGRESS:
        {
            // Without an item nothing can be looked up; the error toast and dialog removal are
            // posted so they run after this prepare call returns.
            final AudioItem audioItem = pendingItem;
            if (audioItem == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(Audio539587.this,
                                    R.string.error_failed_to_get_track_info,
                                    Toast.LENGTH_LONG);
                            toast.show();
                            Audio539587.this.removeDialog(DIALOG_MODAL_PROGRESS);
                        }
                    });
                }
                return;
            }
            if (audioItem.type.isStream()) {
                // A stream is queried only when its uri differs from lastBadUrl. Otherwise it is
                // shown with empty Shoutcast info.
                if (isNewBadUrl(audioItem.uri)) {
                    pendingItem = audioItem;

                    ShoutcastLookupTask.ResultCallback listener = new ShoutcastLookupTask.ResultCallback() {
                        @Override
                        public void onResult(ShoutcastInfo result)
                        {
                            showTrackInfo(audioItem, result);
                        }

                        @Override
                        public void onError(String url, int code) {}
                    };
                    ShoutcastLookupTask streamInfoTask = new ShoutcastLookupTask(listener);
                    currentInfoTask = streamInfoTask;

                    streamInfoTask.execute(new String[] {
                            audioItem.uri
                    });
                }
                else {
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                }
            }
            else {
                pendingItem = audioItem;

                // A file lookup keeps the tags for setTrackInfo and shows the dialog with empty
                // Shoutcast info.
                TrackInfoListener localListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo result)
                    {
                        trackTags = result;
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                };

                // Bundled assets are read through a file descriptor; any other file uri is fetched
                // by the remote task.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(localListener);
                    currentInfoTask = assetInfoTask;
                    try {
                        String folder = playlist != null ? playlist.folder : null;
                        String filepath = audioItem.uri;
                        // An asset path is prefixed with the playlist folder when one is set. For
                        // example "music" and "a.mp3" give "music/a.mp3". Before the list is loaded
                        // again after a rotation, there is no folder.
                        if (folder != null && "".equals(folder) == false) {
                            filepath = folder + "/" + filepath;
                        }
                        // AssetManager.openFd throws for a missing asset and for one stored
                        // compressed; the catch below reports either as a failed lookup.
                        AssetFileDescriptor afd = getAssets().openFd(filepath);
                        assetInfoTask.execute(new AssetFileDescriptor[] {
                                afd
                        });
                    }
                    catch (IOException e) {
                        // On failure the task and item are dropped and the error is shown from the
                        // main handler, the same way as a missing item.
                        e.printStackTrace();
                        currentInfoTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(Audio539587.this,
                                            R.string.error_failed_to_get_track_info,
                                            Toast.LENGTH_LONG);
                                    toast.show();
                                    Audio539587.this.removeDialog(DIALOG_MODAL_PROGRESS);
                                }
                            });
                        }
                    }
                }
                else {
                    // Get the track info from the remote source
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(localListener);
                    currentInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[] {
                            audioItem.uri
                    });
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * This returns false for a null uri and for the uri stored in lastBadUrl, and true otherwise.
     */
    private boolean isNewBadUrl(String uri)
    {
        if (uri != null) {
            if (uri.equals(lastBadUrl) == false) {
                return true;
            }
        }
        return false;
    }

    /**
     * Can be called from a lookup task's callback, so it clears the task and item at once and
     * posts the UI work to the main thread. There the progress dialog is removed, the fields are
     * filled, the scroll is reset and the flag set before showDialog, because onPrepareDialog
     * reads all of them.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
    {
        currentInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    Audio539587.this.removeDialog(DIALOG_MODAL_PROGRESS);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the fields the info dialog shows. Real Shoutcast info adds its now-playing line after
     * a blank line, so title "A" with now playing "B" becomes "A", two separators, "B", and builds
     * the listener and bitrate text; otherwise the title is the item's own and the Shoutcast
     * section stays empty.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo info)
    {
        String shoutcastText;
        // The check compares by identity, so only the instance that ShoutcastInfo.empty() returns
        // counts as no info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getNowPlaying().length() > 0
                    ? audioItem.title + separator + separator + info.getNowPlaying()
                    : audioItem.title;
            // Status reads online for any non-zero status, then current and unique listeners,
            // peak, max and bitrate on separate lines.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // A file's tags fill artist, album and year; the sections left empty stay hidden.
        TrackInfo tags = trackTags;
        // The tags are cleared at once so a later item with no tag lookup doesn't show them.
        trackTags = null;
        trackInfoArtist = tags != null && tags.artist != null ? tags.artist : "";
        trackInfoAlbum = tags != null && tags.album != null ? tags.album : "";
        trackInfoYear = tags != null && tags.year != null ? tags.year : "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Seeds the manager's static slot with a named playlist carrying the current modes and owner,
     * then asks the manager to expand the track resource arrays and save the result to the JSON
     * file. The answer arrives in playlistReceiver as PLAYLIST_EXPANDED or ERROR, which ends the
     * refresh progress started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio539587_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio539587/playlist_981084_616434_539587";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio539587_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio539587_track_files);
        intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio539587_track_titles);
        intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio539587_track_descriptions);
        intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio539587_track_types);
        intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", "Audio539587_playlist.json");
        intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Builds share text from an item: its title with any artist, album and year in parentheses,
     * then a space and the uri when shareable; with no title, the uri alone. Title "T", artist "A"
     * and year "Y" give "T (A, Y)". The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem nowPlaying)
    {
        String nowPlayingText = "";
        if (nowPlaying != null) {
           String title = nowPlaying.title;

            if (title != null && title.length() > 0) {
                String artist = nowPlaying.artist;
                String album = nowPlaying.album;
                String year = nowPlaying.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Present parts are joined by ", " in the order artist, album, year, so album "B"
                // alone gives "T (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (nowPlaying.isShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    String url = nowPlaying.uri;
                    title += url;
                }
                nowPlayingText = title;
            }
            else {
                String url = nowPlaying.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = nowPlaying.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the first fully visible row, 0 when none, plus the playlist's player state and
     * current index in this activity's preferences; refreshPlaylistAdapter scrolls back to
     * listIndex. commit writes synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null) {
            return;
        }

        int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisiblePosition == -1) {
            firstVisiblePosition = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);

                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playerState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps its list, scrolls to the saved row, then consumes
     * autoplay requests. A requested track plays only when the service is stopped, or paused on
     * another list; for example track 3 with the service paused on this list is not played, yet
     * the request is still cleared.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio539587));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            // Just update the playlist
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && samePlaylist != true)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without any autoplay request it returns here, leaving the flags as they are.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && samePlaylist != true)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Moves the list's cursor, then only with an item from the adapter and a connected service
     * hands the whole list to the service and sends a play intent for that index. If the
     * connection isn't bound yet, the play intent is also used to bind; otherwise the controls are
     * refreshed right away.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = (playlistAdapter != null)
                ? playlistAdapter.getItem(position)
                : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            playIntent.putExtra("com.pelsara.nada.dering.lucu.extra.TRACK_INDEX", position);

            startService(playIntent);
            // Clearing the cached title view makes updatePlaybackUi treat the title as unset and
            // fetch the new now-playing text.
            trackTitleView = null;
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    // requestCode is the context menu group (1 ringtone, 2 notification, 3 alarm), which is also
    // used as the permission request code.
    private void checkPermissionAndSetRingtone(int requestCode, final int position)
    {
        // Stored first so the dialog listeners and onRequestPermissionsResult can read them after
        // the user answers.
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, a confirm dialog explains it first; OK requests the
            // permission under pendingRequestCode and cancel or dismissal drop the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio539587.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        },
                        requestCode);
            }
        }
        else {
            // Storage is already granted, so the sound is set at once and the pending request
            // cleared; group 3 maps to TYPE_ALARM.
            switch (requestCode) {
            case 1:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item isn't a stream and, for a ringtone, that the device has telephony; each failure
     * shows a toast. Passing all, it starts SetRingtoneService with the item, the playlist folder
     * and the type.
     */
    private void setRingtoneFromItem(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(position) == true)
                        ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (hasTelephony() == false
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelsara.nada.dering.lucu.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.pelsara.nada.dering.lucu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pelsara.nada.dering.lucu.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the saved JSON list if it is no older than maxAge milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.action.LOAD", null, this,
                Audio539587_PlaylistManager.class);
        intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", "Audio539587_playlist.json");
        intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String text,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * SEQUENTIAL and any unknown mode set the shuffle icon in the inactive color; SHUFFLE only
     * recolors the current icon active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv == null) {
            return;
        }
        switch (shuffleMode) {
        case SEQUENTIAL:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;

        case SHUFFLE:
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * ALL_TRACKS shows the repeat icon and ONE_TRACK the repeat-one icon, both in the active
     * color; OFF shows the repeat icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv == null) {
            return;
        }

        int color;
        switch (repeatMode) {
        case ALL_TRACKS:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

            color = ThemeAttrs.getColor(this, R.attr.colorPrimary);
            iv.setColorFilter(color);
            color = activeColor;
            break;
        case ONE_TRACK:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

            color = activeColor;
            break;
        case OFF:
        default:
            iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

            color = inactiveColor;
            break;
        }
        // This SRC_IN filter replaces the one set in the ALL_TRACKS branch, so the final color is
        // the one chosen in the switch.
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the file at the path
     * the service builds must exist.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Hands the given playlist to the service, carrying over the current track
    // and player state when the service already plays the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service's list differs in items from this one and is not the same
                // playlist, the service is left untouched. When it is the same playlist with
                // changed items, the current track is mapped over: the service's index is kept if
                // it still points at the service's current item, otherwise the item is searched
                // for by value and then by uri.
                if (!servicePlaylist.hasSameItems(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // For example, a service index of 2 still holding the current item keeps 2; if
                    // it doesn't and the item is found at 5 in the new list, 5 becomes current.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.matches(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null) {
                            trackIndex = newPlaylist.indexOf(newItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(newItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index that doesn't fit the new list, including -1, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list always takes the service's player state when the service had a list
                // and this method didn't return above.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service gets the new list with no start offset even when it had no list before.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when both exist and this list is the same playlist as the service's.
     */
    private boolean isServiceOnCurrentPlaylist()
    {
        if (audioService != null && playlist != null) {
            return (playlist.isSameAs(audioService.getPlaylist()));
        }
        return false;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this reports
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean changable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            changable = Settings.System.canWrite(this);
        }
        return changable;
    }

    /**
     * Asks the user to allow writing system settings; OK opens the system screen for this package
     * and onActivityResult picks up the pending request on return.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.pelsara.nada.dering.lucu"));
                            startActivityForResult(intent,
                                    REQUEST_MANAGE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRingtoneIndex = -1;
                }
            });

    }


    /**
     * Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; a missing
     * TelephonyManager counts as having it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view to show progress when the menu exists; otherwise it
     * flags onCreateOptionsMenu to do it.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null) {
            startProgressWhenReady = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            // Show it once the options menu is created
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress and clears the deferred request, so a later menu creation doesn't
     * show it again.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * The time text is forced visible after stopping, since a blink may have left it hidden;
     * nothing happens before the time view has been found.
     */
    private void stopTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar again if onStop dropped it, then moves it and the time text back to the
     * start.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText(_DEFAULT_TIME_TEXT);
    }

    /**
     * The play and pause buttons swap; pause shows only when playing and the service is on this
     * list. A service playing another list leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = (playing && isServiceOnCurrentPlaylist());
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The list is placed in the manager's static slot before the service starts, so the SAVE
     * request finds it there.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.pelsara.nada.dering.lucu.Audio539587.PlaylistManager.action.SAVE", null, this,
                Audio539587_PlaylistManager.class);
        intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", "Audio539587_playlist.json");
        Audio539587_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlaybackUi()
    {
        // The seek bar is looked up on every call, since onStop drops the cached reference.
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isServiceOnCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The service's title replaces the screen's only when the title view hasn't been
                // found yet or the title is missing or the placeholder, so an error text shown by
                // the receiver is kept.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(
                                getString(R.string.no_track)))
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText(_DEFAULT_TIME_TEXT);
                }
                int totalDuration = audioService.getDuration();
                if (totalDuration != -1) {
                    setTotalTimeText(TimeFormat.format(totalDuration));
                }
                else {
                    setTotalTimeText(_DEFAULT_TIME_TEXT);
                }
                // A playing service starts the once-a-second position poll.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // The listener is installed again on each refresh and reads audioService when fired.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
                {
                    // Only drags by the user seek; programmatic setProgress calls arrive with
                    // fromUser false. The time text follows the drag even when the service is on
                    // another list.
                    if (fromUser && audioService != null) {
                        if (isServiceOnCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb)
                {
                }

            });

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
        else {
            // Without a service on this list, the controls fall back to a disabled bar, zero times
            // and the no-track title, and rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText(_DEFAULT_TIME_TEXT);
            setTotalTimeText(_DEFAULT_TIME_TEXT);
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the list, updates the indicator and stores it
     * under REPEAT_MODE for getRepeatMode; a non-empty description is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String description)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState still saves the
     * title.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * One Toast is reused, so quick changes replace its text instead of queueing several toasts.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shuffles this list when turning shuffle on, then the service's list only if its order
     * differs from this one, so a list that already matches isn't shuffled a second time. The mode
     * is stored under PLAYLIST_MODE and a non-empty description is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String description)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                if(playlist != null) {
                    needsShuffle = servicePlaylist.hasSameOrder(playlist) == false;
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle);
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * A named file shared by every component using this name, unlike getPreferences, which is per
     * activity; modes live here while scroll and playback state use the activity's own file.
     */
    private SharedPreferences getPreferences2()
    {
        return this.getSharedPreferences("com.pelsara.nada.dering.lucu.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int index)
    {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for a valid row with the position as each item's id, which
     * onContextItemSelected reads back. Info needs a real item, ringtone also needs telephony, and
     * each entry needs its switch on; an invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    // Play hands this list to the service and starts its current index, or 0
                    // without a list; getCurrentIndex gives -1 when no track is current.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.pelsara.nada.dering.lucu.extra.TRACK_INDEX",
                            (playlist == null) ? 0 : playlist.getCurrentIndex());
                    intent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on this list, prev and next go to the service; otherwise only
                // this list's cursor moves and rows are redrawn, without playing.
                if (isServiceOnCurrentPlaylist() == true) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // At least the current track in the playlist changed so
                        // dispatch an item changed to the adapter.
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // At least the current track in the playlist changed so
                        // dispatch an item changed to the adapter.
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, treating any mode
                // other than SEQUENTIAL as on.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
                // each new mode.
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }

            }
        }
    }

    /**
     * With preferences available the stored mode, defaulting to SEQUENTIAL, is the answer; the
     * list and service are consulted only when preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // See if the setting is stored
        SharedPreferences prefs = getPreferences2();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name isn't a ShuffleMode
            // constant.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup for repeat: stored REPEAT_MODE, default OFF, with list, service and OFF as
     * fallbacks only when preferences are null; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // See if the setting is stored
        SharedPreferences prefs = getPreferences2();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }


}
