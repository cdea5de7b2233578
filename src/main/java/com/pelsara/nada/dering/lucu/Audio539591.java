/*
 * Runs an audio playlist screen. It builds the playlist or loads a saved one, shows it in a
 * RecyclerView, and drives a bound AudioService by sending it start intents for play, pause, stop,
 * previous and next, while reading the service's state directly for the seek bar, title and
 * buttons. onStart binds the player and cache services and registers three local broadcast
 * receivers, and onStop saves an expandable playlist, cancels the cache sync task, unbinds and
 * unregisters them. Loading and expanding run in Audio539591_PlaylistManager, which hands its
 * result back through a static current-playlist slot plus a broadcast that PlaylistManagerReceiver
 * merges into the service. Long-press menus set a track as a ringtone, notification or alarm after
 * permission checks, share it, manage its cached copy or open a track info dialog filled by
 * background lookup tasks.
 */
package com.pelsara.nada.dering.lucu;

import android.Manifest;
import android.app.AlarmManager;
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
 * Screen for one playlist. It is the click listener for the transport and mode buttons, and it is
 * the PlaylistAdapter listener, so row taps reach onTrackSelected and long presses reach
 * onCreateTrackContextMenu.
 */
@SuppressWarnings("Convert2Diamond")
public class Audio539591 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistActionListener
{
  /**
   * Stays -1 until onCreate reads the default display's rotation.
   */
  private int rotation = -1;

  private static boolean enabled = true;

  /**
   * Static, so every instance shares one checker; isParentReachable asks it with the "material"
   * tag.
   */
  private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
  /**
   * Set only when onToolbarSwatchReady receives a colour other than -1, and then used as the
   * controls bar background.
   */
  private int toolbarColor;

  /**
   * Last text passed to setTrackTitle. It is saved and restored with the instance state, and
   * several places compare it with the no_track string to decide whether the title may be
   * replaced.
   */
  private String statusText;

  /**
   * Shared-preferences file for the shuffle and repeat modes. The list scroll position and
   * playback state go to getPreferences, a separate per-activity file.
   */
  private static final String PREFS = "com.pelsara.nada.dering.lucu.AudioActivity";
  /**
   * Holds the ShuffleMode enum name, written by setShuffleMode and read by getShuffleMode.
   */
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  /**
   * Key in the activity's own preferences for the first fully visible row, written by
   * savePlaybackState and read by refreshList.
   */
  private static final String LIST_INDEX_KEY = "listIndex";

  /** Request code used when asking for permission to modify system settings */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * -1 means the app name resource has not been looked up yet; onCreate fills it once, and the
   * share paths use it for the fallback text.
   */
  int appNameId = -1;

  /** Data for context menu to track after requesting permission, if needed */
  private int permissionRequestCode = -1;
  /**
   * Both fields hold -1 when no request is pending. onActivityResult resumes only when both are
   * set, and every dialog or permission outcome resets them.
   */
  private int permissionTrackIndex = -1;


  /** Type of player */
  private PlayerType playerType = PlayerType.STREAM;

  /** Track info dialog */
  boolean showingTrackInfo;
  /**
   * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills its rows, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info text, saved across recreation so the dialog reopens at the same
   * place; a freshly shown lookup resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * These six strings are the dialog's whole content. They are saved and restored with the
   * instance state, so a recreated dialog can be refilled without running the lookup again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is saved as a parcelable, so a restarted activity still
   * has it when onPrepareDialog for dialog 3 runs the lookup again. It is cleared when the lookup
   * ends, fails or is cancelled.
   */
  AudioItem pendingItem;
  /**
   * Running lookup task. The progress dialog's cancel listener and onDestroy cancel it, and the
   * result path clears it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A stream URI equal to this skips the Shoutcast lookup. volatile makes a write from another
   * thread visible to the next isNewUrl check.
   */
  volatile String lastBadUrl;
  /**
   * Created once by showToast and reused, so a new message replaces the one already on screen.
   */
  private Toast toast = null;

  /** Behavior next time activity is opened */
  private boolean playlistExpandable;
  /**
   * Set false in onCreate. When true, the first service connection or refreshList plays track 0
   * and then clears it.
   */
  private boolean autoPlayFromStart;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingConfig;

  /*
   * Playlist view
   */
  /** Playlist */
  private Playlist playlist;

  /** List view of tracks */
  protected RecyclerView recyclerView;
  /**
   * Kept so savePlaybackState can read the first visible row and refreshList can scroll back to
   * it.
   */
  protected LinearLayoutManager layoutManager;

  /*
   * Cache
   */
  /** For managing media items saved to local storage */
  private AudioCacheControl cachePresenter;

  /** Brings the cache states of the playlist's items in line with the local files and the player */
  final class CacheUpdateTask extends AsyncTask<Object, Object, Object>
  {
    /**
     * Must be assigned before execute(). doInBackground reads the activity's playlist and services
     * through it, off the main thread.
     */
    Audio539591 activity;

    @Override
    protected void onCancelled()
    {
    }

    /**
     * Walks the playlist and updates each known item's cache state. Pinned and downloaded entries
     * are checked against the local file, queued downloads are resumed, and stale playing states
     * are cleared. When the player service is bound, the current track also gets the live playing
     * state. Returns a boxed Boolean telling onPostExecute whether anything was written.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;

      // Both the playlist and the bound cache service are needed; with either missing the task
      // returns false and the list is not redrawn.
      if (activity.playlist != null && activity.audioCacheService != null)
      {
        boolean wifiOnly = DownloadSettings.isEnabled();
        boolean networkOK = DownloadSettings.isAutoDownload();

        // With the player bound, the loop also tracks what is playing; without it, only the
        // file-based corrections in the else branch run.
        if (activity.audioService != null)
        {
          // The current track counts only when the service is playing this playlist; otherwise
          // each item is compared against AudioItem.none().
          boolean currentTrackOnPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentTrack = currentTrackOnPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();

          int n = activity.playlist.size();
          // The loop checks isCancelled on each pass, so onStop's cancel(true) ends the walk
          // early.
          for (int i = 0; i < n && !isCancelled(); i++)
          {
            AudioItem t = activity.playlist.getItem(i);
            if (t == null) continue;

            String uri = t.uri;
            boolean isCurrent = t.matches(currentTrack);

            // Items the cache has never seen have no entry to correct, although the current-track
            // block further down still runs for them.
            if (activity.audioCacheService.isKnown(uri))
            {
              CacheItem item = activity.audioCacheService.getItem(uri);

              if (item.pinned)
              {
                // Forget the local copy if it can no longer be used
                if (!(wifiOnly && activity.hasCachedFile(item.fileName)))
                {
                  // Clearing the flag counts as a change, so the list is redrawn for this row.
                  activity.audioCacheService.setDownloaded(uri, false);
                  changed = true;
                }
              }
              else if (item.state == CacheItem.CacheState.DOWNLOADED)
              {
                // An unpinned downloaded entry is re-marked as downloaded when wifiOnly is set and
                // its file exists; otherwise it drops to NONE. Either way it counts as a change.
                if (wifiOnly && activity.hasCachedFile(item.fileName))
                {
                  activity.audioCacheService.setDownloaded(uri, true);
                }
                else
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }

                changed = true;
              }

              // The state is read from the CacheItem fetched before the updates above.
              CacheItem.CacheState status = item.state;
              // Queued entries are only restarted when networkOK is set, and never for stream-type
              // items.
              if (networkOK && status == CacheItem.CacheState.QUEUED)
              {
                // Resume queued downloads, live streams excepted
                if (t.isCacheable() && !t.type.isStream())
                {
                  activity.audioCacheService.downloadFile(t.uri);
                }
              }
              else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                  && (!currentTrackOnPlaylist || !isCurrent))
              {
                // If not currently playing, mark as stopped.
                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // The current track's entry takes the player's live state: STREAMING or PLAYING while
            // playing, PAUSED while paused.
            if (currentTrackOnPlaylist && isCurrent)
            {
              CacheItem.CacheState status;
              if (activity.audioService.isPlaying())
              {
                status = (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
                    : CacheItem.CacheState.PLAYING);
              }
              else if (activity.audioService.isPaused())
              {
                status = CacheItem.CacheState.PAUSED;
              }
              else
              {
                // A stopped current track keeps whatever status it has, and this pass does not
                // mark a change.
                continue;
              }

              activity.audioCacheService.setStatus(uri, status);
              changed = true;
            }
          }
        }
        else
        {
          // The same pinned and downloaded checks as above, without the playback-state handling,
          // because no player service is bound.
          int n = activity.playlist.size();
          for (int i = 0; i < n && !isCancelled(); i++)
          {
            AudioItem t = activity.playlist.getItem(i);
            if (t == null) continue;

            String uri = t.uri;
            if (!activity.audioCacheService.isKnown(uri)) continue;

            CacheItem item = activity.audioCacheService.getItem(uri);
            if (item.pinned)
            {
              // A pinned entry is left alone only when wifiOnly is set and its file exists;
              // otherwise its downloaded flag is cleared.
              if (wifiOnly && activity.hasCachedFile(item.fileName)) continue;

              activity.audioCacheService.setDownloaded(uri, false);
            }
            else
            {
              // Unpinned entries are examined only in the DOWNLOADED state; every other state is
              // skipped.
              if (item.state != CacheItem.CacheState.DOWNLOADED) continue;

              if (wifiOnly && activity.hasCachedFile(item.fileName))
              {
                activity.audioCacheService.setDownloaded(uri, true);
              }
              else
              {
                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
              }
            }

            changed = true;
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }

      // Returned boxed so onPostExecute can cast the Object result back to Boolean.
      return (Boolean) changed;
    }

    /**
     * Runs on the UI thread. It redraws the whole list only when the task was not cancelled and
     * reported a change.
     */
    @Override
    protected final void onPostExecute(Object arg)
    {
      boolean changed = (Boolean) arg;
      if (isCancelled()) return;
      if (!changed) return;

      if (activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  /** Last streaming service cache background update task */
  private CacheUpdateTask cacheTask;

  /** Messages the Audio service */
  private AudioService audioService;
  /**
   * True once playerConnection has connected. With serviceBinding it keeps onStart from binding
   * twice and tells onStop whether to unbind.
   */
  private boolean serviceBound = false;
  /**
   * True from the bindService call until onStop. It covers the gap before onServiceConnected
   * arrives.
   */
  private boolean serviceBinding = false;
  /**
   * These feature switches are all on here. The ringtone, notification, alarm and share switches
   * gate both the context-menu entries and their handlers; shareMenuEnabled gates the toolbar
   * share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Context-menu group IDs for cache and playback actions, handled in onContextItemSelected.
   * Values 11 to 19 stay clear of TYPE_RINGTONE through TYPE_TRACK_INFO (1 to 6).
   */
  private static final int TYPE_CACHE_STREAM = 11;
  private static final int TYPE_CACHE_DOWNLOAD = 12;
  private static final int TYPE_CACHE_CANCEL = 13;
  private static final int TYPE_PLAY = 14;
  private static final int TYPE_PLAY_NOW = 15;
  private static final int TYPE_PAUSE = 16;
  private static final int TYPE_STOP = 17;
  private static final int TYPE_RESTART = 18;
  private static final int TYPE_CACHE_DELETE = 19;

  /**
   * Obtained in onCreate. The receivers below are registered with it, so they only get broadcasts
   * sent inside this app.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Each receiver is created and registered in onStart when null, then unregistered and nulled in
   * onStop.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /** Read-write for the currently connected play controls */
  private ImageButton playButton;
  /**
   * Looked up lazily. updatePlayPauseButtons shows exactly one of the play and pause buttons at a
   * time.
   */
  private ImageButton pauseButton;

  /**
   * Found on first use by the set* helpers. playTrack and onStop null trackTitleView, so the next
   * setTrackTitle looks it up again.
   */
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  /**
   * Flipped on each blinker tick so the elapsed time alternates between shown and hidden while
   * paused.
   */
  private boolean blinkVisible = false;
  /**
   * Reassigned on every updateControls call and nulled in onStop. progressUpdater checks it for
   * null, so after onStop it stops touching the bar.
   */
  private SeekBar seekBar;
  /**
   * Created with the activity on the main thread, so runnables posted to it run on that thread.
   */
  private final Handler handler = new Handler();

  /** App theme */
  private int primaryColor = 0xDfffffff;
  /**
   * Colour for the shuffle and repeat indicators in their inactive state; applyColors derives it
   * from primaryColor and the toolbar theme.
   */
  private int activeColor = 0xDfffffff;

  /** Shows the track progress while playing */
  private Runnable progressUpdater = new Runnable()
  {
    // Copies the service position into the seek bar and time label. It reposts itself every 1000
    // ms only while the service is playing, so it stops on its own once playback stops. A position
    // of -1 is shown as "0:00".
    public void run()
    {
      if (audioService == null) return;

      if (seekBar != null)
      {
        int position = audioService.getCurrentPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };


  /** Sets up blinker for time display while paused */
  private TimedBlinker blinker = new TimedBlinker(new Runnable()
  {
    // Each tick flips the current-time label's visibility; stopBlinking puts it back to VISIBLE.
    public void run()
    {
      if (timeCurrentView != null)
      {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });


  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
   * once, by the first service connection or refreshList, and then reset.
   */
  private int pendingAutoPlayTrack = -1;


  private ServiceConnection playerConnection = new ServiceConnection()
  {
    // Takes the service from the binder, refreshes the controls, and resumes blinking if this
    // playlist is paused. It then reconciles playlists: an empty service playlist receives ours,
    // and an equal one replaces ours so both sides share one object. Any pending auto-play request
    // is started last.
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioService = (AudioService) ((AudioCacheBinder) binder).serviceReference.get();
      serviceBound = true;

      updateControls();

      // A paused state on this playlist has no later broadcast to start the blinker, so it is
      // started here.
      if (audioService != null && isPlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
        startBlinking();

      if (playlist != null && audioService != null)
      {
        Playlist p = audioService.getPlaylist();
        if (p == null || p.size() == 0)
        {
          // The service gets this playlist from its start, with no resume position pending.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePending(false);
        }
        else
        {
          /*
           * Playlist is already loaded. Replace the one we loaded with it
           * so that we're working with the same track info.
           */
          if (playlist.isSameAs(p))
          {
            // Keeping the service's instance means index and state changes made by the service
            // show up in this list.
            playlist = p;
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(p);
            }
          }
        }

        // Play the track requested when the activity was launched
        if (pendingAutoPlayTrack >= 0)
        {
          // The requested track takes priority over autoPlayFromStart, and both requests are
          // cleared after one play.
          playTrack(pendingAutoPlayTrack);
          pendingAutoPlayTrack = -1;
          autoPlayFromStart = false;
        }
        else if (autoPlayFromStart)
        {
          playTrack(0);
          autoPlayFromStart = false;
        }

      }


      // Now notify.
      updateModeIndicators();
    }

    // Only the flag is cleared; the audioService reference stays until onDestroy.
    public void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  /**
   * Set when cacheConnection connects and cleared in onStop and on disconnect.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    // Points the cache service at its shared data file, merges this screen's own cache file into
    // it, then starts a CacheUpdateTask to sync the playlist rows with the cache. The switch comes
    // before the merge so the merge lands in the shared file.
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = (AudioCacheService) ((AudioCacheBinder) binder).serviceReference.get();
      cacheBound = true;

      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeFile("Audio539591_cache.dat");
      // A new task runs on every connection; the previous reference is overwritten, and onStop
      // cancels only the latest one.
      cacheTask = new CacheUpdateTask();
      cacheTask.activity = Audio539591.this;
      cacheTask.execute();
    }

    public void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cachePresenter = null;
    }
  };

  /** Receiver for the cache service broadcasts. */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }


  /**
   * Builds share text from an item: the title, then the non-empty artist, album and year in
   * brackets, then the URI when the item is shareable. Example: title "Song", artist "A", no
   * album, year "1999" gives "Song (A, 1999)". With no title the URI alone is used, and a null
   * item gives "". The result is always wrapped in the listening_to format.
   */
  private String getNowPlayingText(AudioItem currentTrack)
  {
    String track = "";
    if (currentTrack != null)
    {
      String title = currentTrack.title;
      if (title != null && title.length() > 0)
      {
        track = title;

        String artist = currentTrack.artist;
        String album = currentTrack.album;
        String year = currentTrack.year;

        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;

        // The bracket is added only when at least one of the three fields has text, so a bare
        // title stays unadorned.
        if (haveArtist || haveAlbum || haveYear)
        {
          track += " (";
          if (haveArtist)
          {
            track += artist;
            if (haveAlbum) track += ", " + album;
            if (haveYear) track += ", " + year;
          }
          else if (haveAlbum)
          {
            track += album;
            if (haveYear) track += ", " + year;
          }
          else if (haveYear)
          {
            track += year;
          }

          track += ")";
        }

        // The space separator is added only when text already precedes the URI.
        if (currentTrack.isShareableUrl()) track += ((track.length() > 0) ? " " : "") + currentTrack.uri;
      }
      else
      {
        String uri = currentTrack.uri;
        if (uri != null && uri.length() > 0) track = currentTrack.uri;
      }
    }

    return getString(R.string.listening_to, track);

  }

  /**
   * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. The code and index are
   * stored first, so a later permission callback knows which track and sound type to set. If
   * storage permission is already granted the sound is set at once and the pending state cleared.
   * Otherwise a rationale dialog or a direct permission request follows.
   */
  private void setSoundWithPermission(int requestCode, int index)
  {
    permissionRequestCode = requestCode;
    permissionTrackIndex = index;

    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck == PackageManager.PERMISSION_GRANTED)
    {
      // Permission has already been granted
      switch (requestCode)
      {
        case 1:
          startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          startSetRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }

      // The request is finished, so nothing is left for onRequestPermissionsResult or
      // onActivityResult to resume.
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
    }
    else
    {
      // Permission is not granted. Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the field rather than the parameter; the dialog's negative button and
                // cancel listener reset that same field.
                ActivityCompat.requestPermissions(Audio539591.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        });
      }
      else
      {
        // No explanation needed; request the permission
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
  }

  /** Requests saved playlist. Will be notified by broadcast from the playlist manager */
  private void loadPlaylist(long maxAge)
  {
    // Asks the playlist manager service to load the saved JSON playlist if it is no older than
    // maxAge milliseconds. Callers pass AlarmManager.INTERVAL_DAY or 0. The outcome arrives as a
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    Intent intent = new Intent("com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.action.LOAD",
        null, this, Audio539591_PlaylistManager.class);
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", "Audio539591_playlist.json");
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(intent);
  }

  /** Clears the pending request and shows the track info dialog for the item */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    // Cleared at once on the calling thread, so a second lookup cannot see this one as still
    // pending.
    trackInfoTask = null;
    pendingItem = null;

    if (handler != null)
    {
      // Posted to the main-thread handler, so dialog work runs on the UI thread even when a lookup
      // callback calls this from elsewhere.
      handler.post(new Runnable()
      {
        public void run()
        {
          // The progress dialog is removed before the info dialog opens, so the two never show
          // together.
          removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

          /*
           * For shoutcast streams with a name, the name is shown as
           * the second line after the title.
           */

          String trackTitle;
          String nl = System.getProperty("line.separator");

          // A live Shoutcast result adds the now-playing text below the title, separated by a
          // blank line. Example: title "Radio" and now playing "Song" give "Radio", an empty line,
          // then "Song".
          if (info != null && info != ShoutcastInfo.empty())
          {
            if (info.getNowPlaying().length() > 0)
            {
              trackTitle = item.title + nl + nl + info.getNowPlaying();
            }
            else
            {
              trackTitle = item.title;
            }

            trackInfoTitle = trackTitle;

            // Five lines: online or offline from status (non-zero means online), then current and
            // unique listeners, peak listeners, max listeners and bitrate.
            String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + nl +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                getString(R.string.metadata_bitrate, info.bitrate);

            trackInfoShoutcast = status;
          }
          else
          {
            trackTitle = item.title;
            trackInfoTitle = trackTitle;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are blanked, so onPrepareDialog hides those rows for this
          // lookup.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A fresh lookup always opens at the top; showingTrackInfo lets onPrepareDialog fill the
          // views.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO_ID);
          isNewUrl(item.uri);
        }
      });
    }
  }

  /** The lookup helpers call this once dialog 3 is removed: the lookup is over. */
  static void resetTrackInfo(Audio539591 activity)
  {
    activity.trackInfoTask = null;
    activity.pendingItem = null;
  }

  /** The trackInfo* fields are filled, so the dialog opens at the top of its text. */
  static void refreshTrackInfoViews(Audio539591 activity)
  {
    activity.trackInfoScrollY = 0;
  }

  /** Nothing to prepare: onPrepareDialog fills dialog 2 from the trackInfo* fields. */
  static void prepareTrackInfoDialog(Audio539591 activity)
  {
  }

  /**
   * Starts the paused-time blink; blinker is created with the activity, so it is never null here.
   */
  private void startBlinking()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }

  /**
   * Stops only once the time view is known, then forces it visible, because a tick may have left
   * it hidden.
   */
  private void stopBlinking()
  {
    if (blinker != null && timeCurrentView != null)
    {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Negative positions are ignored; any other row tap plays that track through playTrack.
   */
  @Override
  public void onTrackSelected(int position)
  {
    if (position < 0) return;
    playTrack(position);
    Audio539591.getEventName();
    Audio539591.this.getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu. Each entry's group ID names the action and its item ID carries the
   * row position, which onContextItemSelected reads back. Invalid positions give no menu. The
   * ringtone entry also needs a device with a phone radio.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if (playlist == null || !playlist.isValidIndex(position)) return;

    AudioItem item = playlist.getItem(position);
    if (item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }
    else
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneEnabled)
    {
      if (isPhoneCapable())
      {
        menu.add(TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
    }
    if (notificationEnabled)
    {
      menu.add(TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled)
    {
      menu.add(TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled)
    {
      menu.add(TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }


  /**
   * Managed dialog IDs: 2 is the info dialog, 3 the "getting info" progress dialog, whose
   * preparation starts the lookup.
   */
  public static final int DIALOG_TRACK_INFO_ID = 2;
  public static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

  /**
   * Group IDs for the long-press entries. The values 1 to 3 match the request codes used by
   * setSoundWithPermission and onRequestPermissionsResult.
   */
  private static final int TYPE_TRACK_INFO = 6;
  private static final int TYPE_RINGTONE = 1;
  private static final int TYPE_NOTIFICATION = 2;
  private static final int TYPE_ALARM = 3;
  private static final int TYPE_SHARE = 4;

  /**
   * Moves the playlist's current index before any check, so the selection changes even if the
   * service is not yet bound. The item is looked up through the adapter to reject invalid rows.
   * The service then gets this playlist and a play intent carrying the index. It is bound if
   * needed; otherwise the controls are refreshed at once.
   */
  private void playTrack(final int position)
  {
    if (playlist != null)
      playlist.setCurrentIndex(position);

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item == null) return;

    if (audioService == null) return;

    audioService.setPlaylist(playlist);
    audioService.startPosition = 0;
    audioService.setResumePending(false);

    Intent intent = new Intent(audioService.getPlayAction(), null,
        this, audioService.getClass());
    intent.putExtra("com.pelsara.nada.dering.lucu.extra.TRACK_INDEX", position);
    startService(intent);
    // Forces the next setTrackTitle to look the view up again.
    trackTitleView = null;

    if (!serviceBound)
    {
      serviceBinding = true;
      // Binding with the play intent lets onServiceConnected fill audioService before the next
      // control update.
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      updateControls();
    }
  }


  /**
   * Handles the return from the system write-settings screen. When access is now granted, the
   * stored sound request resumes through setSoundWithPermission, which still checks storage
   * permission. When it is not, the stored request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_WRITE_SETTINGS)
    {
      if (canWriteSettings())
      {
        if (permissionRequestCode != -1 && permissionTrackIndex != -1)
        {
          setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
        }
      }
      else
      {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }


  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Routes the control bar buttons. Play, pause and stop need a bound service. Previous and next
   * go through the service only when it is playing this playlist, and otherwise just move the
   * local selection. The shuffle and repeat indicators cycle their modes.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) return;

    int viewId = view.getId();
    if (viewId == R.id.play)
    {
      if (audioService == null) return;
      // Play hands over the current playlist and starts from position 0 at the playlist's current
      // index, or index 0 when there is no playlist.
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;


      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      int pos = (playlist != null ? playlist.getCurrentIndex() : 0);
      intent.putExtra("com.pelsara.nada.dering.lucu.extra.TRACK_INDEX", pos);
      intent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYER_TYPE", 0);
      startService(intent);

      getEventName();
      getActivityTitleForAnalytics();
    }
    else if (viewId == R.id.pause)
    {
      if (audioService == null) return;

      Intent intent = new Intent(audioService.getPauseAction(), null,
          this, audioService.getClass());
      startService(intent);
    }
    else if (viewId == R.id.stop)
    {
      if (audioService == null) return;

      Intent intent = new Intent(audioService.getStopAction(), null,
          this, audioService.getClass());
      startService(intent);
    }
    else if (viewId == R.id.prev)
    {
      // With the service on another playlist, prev only moves this list's selection and redraws
      // it; nothing is played.
      if (isPlaylistActive())
      {
        Intent intent = new Intent(audioService.getPrevAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
      else
      {
        if (playlist != null)
        {
          playlist.moveToPrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      }
    }
    else if (viewId == R.id.next)
    {
      if (isPlaylistActive())
      {
        Intent intent = new Intent(audioService.getNextAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
      else
      {
        if (playlist != null)
        {
          playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

      }
    }
    else if (viewId == R.id.indicator_shuffle)
    {
      // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
      Playlist.ShuffleMode mode = getShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (viewId == R.id.indicator_repeat)
    {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new mode.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
      }
    }
  }

  /**
   * Handles a long-press choice. The item ID is the playlist position, and -1 goes straight to
   * super. The group ID picks the action. Every handled group returns true, even when a null check
   * skips the work; unknown groups fall to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index == -1) return super.onContextItemSelected(item);

    int groupId = item.getGroupId();
    // The lookup itself starts in onPrepareDialog for dialog 3, which reads pendingItem set here.
    if (groupId == TYPE_TRACK_INFO)
    {
      if (playlist != null)
      {
        AudioItem i = playlist.getItem(index);
        if (i != null)
        {
          i.type.isStream();
          pendingItem = i;
          showDialog(DIALOG_GETTING_TRACK_INFO_ID);
        }
      }

      return true;
    }

    Intent intent;

    switch (groupId)
    {
      // Write-settings access is checked first, then storage permission inside
      // setSoundWithPermission. Request code 1 is the ringtone, 2 the notification sound and 3 the
      // alarm.
      case TYPE_RINGTONE:
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(1, index);
          }
          else
          {
            requestWriteSettingsPermission(1, index);
          }
        }
        break;

      case TYPE_NOTIFICATION:
        if (notificationEnabled)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(2, index);
          }
          else
          {
            requestWriteSettingsPermission(2, index);
          }
        }
        break;

      case TYPE_ALARM:
        if (alarmEnabled)
        {
          if (canWriteSettings())
          {
            setSoundWithPermission(3, index);
          }
          else
          {
            requestWriteSettingsPermission(3, index);
          }
        }
        break;

      case TYPE_SHARE:
        if (shareEnabled)
        {
          // Stays null when the item or playlist is missing, so nothing is started after the error
          // toast.
          intent = null;
          if (playlist != null)
          {
            AudioItem i = playlist.getItem(index);
            if (i != null)
            {
              String track = getNowPlayingText(i);
              if (track.length() == 0)
                track = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, track);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;

      // Downloads a non-stream cacheable item and plays it when ready. A PendingIntent to
      // AudioService with the track index, playlist ID, manager prefix and title is handed to the
      // cache service, along with a playlist load intent for download failures.
      case TYPE_CACHE_STREAM:
        if (playlist != null)
        {
          AudioItem i = playlist.getItem(index);
          if (i != null && i.isCacheable() && !i.type.isStream())
          {
            // Each PendingIntent built for this download gets its own request code from
            // IdGenerator.next(): one here for playback and one for the load intent below.
            int nextReqCode = IdGenerator.next();
            Playlist p = playlist;
            String title = i.title;

            Intent autoPlayIntent = new Intent("com.pelsara.nada.dering.lucu.audio.action.PLAY", null,
                this, AudioService.class);
            autoPlayIntent.putExtra("com.pelsara.nada.dering.lucu.extra.TRACK_INDEX", index);
            autoPlayIntent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYER_TYPE", 0);
            if (p != null)
            {
              autoPlayIntent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYLIST_ID", p.id);
            }

            autoPlayIntent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYLIST_MANAGER_PREFIX", Audio539591_PlaylistManager.getActionPrefix());

            if (title != null && !title.isEmpty())
            {
              autoPlayIntent.putExtra("com.pelsara.nada.dering.lucu.extra.TITLE", title);
            }

            // Also add intent to cause download failures to reload playlist
            Intent loadIntent = Audio539591_PlaylistManager.createLoadIntent(this, "Audio539591_playlist.json");
            autoPlayIntent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

            // Flags 0 keep the default PendingIntent behaviour; nextReqCode was taken before the
            // load intent's code.
            PendingIntent autoPlay = PendingIntent.getService(this, nextReqCode, autoPlayIntent, 0);

            // Without a playback PendingIntent nothing is downloaded.
            if (autoPlay == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }

            // A bound cache service is called directly; otherwise the same request goes out as a
            // DOWNLOAD intent that starts the service.
            if (audioCacheService != null)
            {
              // Initiate download, playing it once it is available
              audioCacheService.download(i.uri, false, true, autoPlay);
            }
            else
            {
              intent = new Intent("com.pelsara.nada.dering.lucu.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                  AudioCacheService.class);
              intent.putExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI", i.uri);
              intent.putExtra("com.pelsara.nada.dering.lucu.extra.AUTOPLAY", true);
              intent.putExtra("com.pelsara.nada.dering.lucu.extra.AUTOPLAY_INTENT", autoPlay);
              startService(intent);
            }

            Audio539591.getEventName();
            Audio539591.this.getActivityTitleForAnalytics();
          }
        }
        break;

      // Downloads without auto-play, through the bound service or a DOWNLOAD intent; stream items
      // are excluded.
      case TYPE_CACHE_DOWNLOAD:
        if (playlist != null)
        {
          AudioItem i = playlist.getItem(index);
          if (i != null && i.isCacheable() && !i.type.isStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.downloadFile(i.uri);
            }
            else
            {
              intent = new Intent("com.pelsara.nada.dering.lucu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI", i.uri);
              intent.putExtra("com.pelsara.nada.dering.lucu.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      // Cancel needs the bound cache service; with it unbound the choice does nothing.
      case TYPE_CACHE_CANCEL:
        if (playlist != null && audioCacheService != null)
        {
          AudioItem i = playlist.getItem(index);
          if (i != null)
          {
            audioCacheService.cancelDownload(i.uri);
          }
        }
        break;

      case TYPE_PLAY:
      case TYPE_PLAY_NOW:
        playTrack(index);
        Audio539591.getEventName();
        Audio539591.this.getActivityTitleForAnalytics();
        break;

      case TYPE_PAUSE:
      case TYPE_STOP:
        if (audioService != null && playlist != null)
        {
          /*
           * Only control the audio service if it is playing this
           * playlist and the item can be played.
           */
          boolean fromAudioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
          boolean canUseAudioService = fromAudioServicePlaylist && playlist.isCurrentIndex(index);

          // Pause and stop share this path; the group ID picks which service action the intent
          // carries.
          if (canUseAudioService)
          {
            audioService.startPosition = 0;
            audioService.setResumePending(false);

            Intent controlIntent = new Intent((groupId == TYPE_PAUSE) ? audioService.getPauseAction()
                : audioService.getStopAction(), null, this, audioService.getClass());
            startService(controlIntent);
          }
        }
        break;

      // On the service's current track of this playlist, restart seeks to 0 and resets the cached
      // progress. On any other track only the cached progress is reset, which needs the cache
      // service. Either way the list is redrawn.
      case TYPE_RESTART:
        if (audioService != null && playlist != null)
        {
          boolean changed = false;

          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            audioService.seekTo(0);

            if (audioCacheService != null)
              audioCacheService.setProgress(playlist.getUri(index), 0);

            changed = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(index), 0);
            changed = true;
          }

          if (changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      // Deletes the local copy, through the bound service or a DELETE intent that starts the cache
      // service.
      case TYPE_CACHE_DELETE:
        if (playlist != null)
        {
          AudioItem i = playlist.getItem(index);
          if (i != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteCachedFile(i.uri);
            }
            else
            {
              intent = new Intent("com.pelsara.nada.dering.lucu.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI", i.uri);
              startService(intent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Sets up the screen, restores saved state, and then either builds the playlist at once or
    // asks the playlist manager for it, depending on whether the playlist is expandable and
    // whether a load is already running.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio539591_activity_title);

    // Inflate top toolbar
    ViewStub topToolbarStub = (ViewStub) findViewById(R.id.music_controls);
    // Inflates the controls bar from its stub. NO_ID keeps the id set in the inflated layout.
    if (topToolbarStub != null)
    {
      topToolbarStub.setLayoutResource(R.layout.music_controls);
      topToolbarStub.setInflatedId(View.NO_ID);
      View inflated = topToolbarStub.inflate();
      if (inflated == null)
      {
        topToolbarStub.setVisibility(View.GONE);
      }
    }

    // Buttons are looked up after the stub is inflated, because they live in the controls layout.
    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);


    ImageButton prev = (ImageButton) findViewById(R.id.prev);
    if (prev != null) prev.setOnClickListener(this);

    ImageButton next = (ImageButton) findViewById(R.id.next);
    if (next != null) next.setOnClickListener(this);

    ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) shuffle.setOnClickListener(this);

    ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeat != null) repeat.setOnClickListener(this);


    // The list has a fixed size and a vertical LinearLayoutManager, which savePlaybackState and
    // refreshList use for position.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);

    boolean restoringTrackInfo;

    // Restores the info dialog state, the last failed URL, the title text and the refresh-menu
    // flags saved by onSaveInstanceState.
    if (savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending lookup counts as restoring, which makes the playlist load below use a max
      // age of 0.
      if (pendingItem != null) restoringTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when the launching intent has no track to auto-play.
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFromStart = false;

    /*
     * Expand the asset playlist or load a saved copy if we can
     */
    if (!Audio539591_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Reached only while the playlist manager is neither loading nor expanding. An expandable
      // playlist is loaded in the background; any other is built from the resource arrays at once.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio539591_track_types,
          R.array.Audio539591_track_files);

      if (playlistExpandable)
      {
        needRefresh = true;
        // Fresh starts accept a saved copy up to a day old (86,400,000 ms). When the info dialog
        // is open or being restored, max age 0 is passed instead.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? AlarmManager.INTERVAL_DAY : 0);
      }
      else
      {
        // A non-expandable playlist is built here from the resource arrays, with this screen's
        // name, the saved modes and this class as owner, then shown through refreshList.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio539591/playlist_981084_616434_539591";
        Playlist.PlaylistExpander filled = expander.fromResources(this, R.array.Audio539591_track_files, R.array.Audio539591_track_titles, R.array.Audio539591_track_descriptions, R.array.Audio539591_track_types);
        filled.source = Playlist.PlaylistSource.AUTOMATIC;
        filled.shuffleMode = getShuffleMode();
        filled.repeatMode = getRepeatMode();
        filled.ownerClassName = getClass().getName();
        this.playlist = filled.build();

        refreshList();
      }
    }
    else
    {
      /*
       * A load or expand is in progress. Only set expandable here if
       * there is no saved state to rely on.
       */
      if (savedInstanceState == null)
      {
        // Both flags come from the same check, so the refresh menu item appears exactly when the
        // playlist is expandable.
        needRefresh = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio539591_track_types,
            R.array.Audio539591_track_files);
      }

      // An expand already in progress shows the refresh spinner, or marks it pending until the
      // menu exists.
      if (Audio539591_PlaylistManager.isExpanding(this)) showRefreshProgress();
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Remember the current screen rotation
    WindowManager wm = (WindowManager) Audio539591.this.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      rotation = display.getRotation();

    // -1 selects the toolbar theme's colours until onToolbarSwatchReady passes real ones.
    applyColors(-1);
  }


  /**
   * Managed-dialog factory: the Activity caches each dialog after the first create, and
   * onPrepareDialog refreshes it on every show. Dialog 2 is the info view with an OK button.
   * Dialog 3 is an indeterminate progress dialog that can be cancelled.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    if (id == DIALOG_TRACK_INFO_ID)
    {
      LayoutInflater factory = LayoutInflater.from(this);
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);

      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          // Dismissing by OK or cancel ends the showing state, so onSaveInstanceState stops saving
          // the scroll offset.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    }
    else if (id == DIALOG_GETTING_TRACK_INFO_ID)
    {
      ProgressDialog pd = new ProgressDialog(this);
      pd.setMessage(getString(R.string.getting_track_info));
      pd.setIndeterminate(true);
      // Cancelling the wait also cancels the lookup, so a late result does not open the info
      // dialog.
      pd.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          // Cancel the lookup and forget the pending item
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingItem = null;
            Audio539591.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
          }
        }
      });

      return pd;
    }

    return super.onCreateDialog(id);
  }

  /**
   * Set when showRefreshProgress runs before the menu exists; onCreateOptionsMenu replays it once
   * refreshItem is found.
   */
  private boolean progressPending;
  /**
   * Keeps the refresh item in the menu; true only for expandable playlists.
   */
  private boolean needRefresh;
  /**
   * Null when the menu has no refresh item; show and hide of the refresh progress do nothing to
   * the menu then.
   */
  private MenuItem refreshItem;

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);


    // When enabled, share always shows as a toolbar icon; otherwise the item is removed.
    if (shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only for expandable playlists, and a pending spinner request is
    // applied now that the item exists.
    if (needRefresh)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) showRefreshProgress();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }


    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    // Reloads the content ad into its layout after the delayed load in the base class.
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }


  @Override
  protected void onDestroy()
  {
    // Cancels any lookup so its callback cannot touch this finished activity; pendingItem and the
    // service reference are dropped too.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingItem = null;
    audioService = null;

    super.onDestroy();
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;

    int itemId = item.getItemId();

    boolean handled = false;

    switch (itemId)
    {
      /** SHARE */
      case R.id.share:
        /*
         * Share now playing if player is active (highest priority), then
         * what's playing in the current view.
         */
        {
          // Share text comes first from the service when it has a prepared track, then from this
          // playlist's current item, and finally a generic app-name line.
          String track = "";
          if (audioService != null && audioService.isPrepared())
          {
            String title = audioService.getNowPlayingText();
            // An empty or no_track title gives empty text here; a shareable URL may still be
            // appended below.
            track = title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ? getString(R.string.listening_to, title) : "";
            AudioItem currentTrack = audioService.getCurrentItem();
            String uri;

            if (currentTrack != null && currentTrack.isShareableUrl())
            {
              if (track.length() > 0) track += " ";
              uri = currentTrack.uri;
              track += uri;
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            AudioItem currentTrack = playlist.getCurrentItem();
            track = getNowPlayingText(currentTrack);
          }

          if (track.length() == 0)
            track = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, track);
          startActivity(intent);
          handled = true;
        }
        break;

      /** SHUFFLE MODE */
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;

      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;


      /** REPEAT MODE */
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      /** GOTO CURRENT TRACK */
      case R.id.goto_current_track:
        // Always answers with the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position and state are saved before the expand replaces the list.
        savePlaybackState();
        expandPlaylist();
        Audio539591.getEventName();
        Audio539591.this.getActivityTitleForAnalytics();
        handled = true;
        break;


      /** STOP */
      case R.id.stop:
        // Stop needs a bound service but counts as handled either way.
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
    }

    if (!handled)
      return super.onOptionsItemSelected(item);

    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Saves the list position and playback state each time the screen leaves the foreground.
    savePlaybackState();

    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Runs each time a managed dialog is shown. For dialog 2 it fills the five sections from the
    // trackInfo fields. Each section's heading, rule and text show together when its text is
    // non-empty and hide together otherwise. For dialog 3 it starts the lookup.
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO_ID)
    {
      /*
       * Set the views in the info dialog that need text before it's
       * restored
       */
      if (!showingTrackInfo || trackInfoView == null) return;

      // Missing views are skipped one by one, so the layout may leave any of them out.
      TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (titleView != null)
      {
        // An empty or null title shows the track_has_no_title text.
        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
        titleView.setText(title);
      }

      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

      if (trackInfoArtist != null && trackInfoArtist.length() > 0)
      {
        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
        if (artistText != null)
        {
          artistText.setText(trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
        if (artistLine != null) artistLine.setVisibility(View.GONE);
        if (artistText != null) artistText.setVisibility(View.GONE);
      }

      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
      {
        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
        if (albumText != null)
        {
          albumText.setText(trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
        if (albumLine != null) albumLine.setVisibility(View.GONE);
        if (albumText != null) albumText.setVisibility(View.GONE);
      }

      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

      if (trackInfoYear != null && trackInfoYear.length() > 0)
      {
        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
        if (yearText != null)
        {
          yearText.setText(trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
        if (yearLine != null) yearLine.setVisibility(View.GONE);
        if (yearText != null) yearText.setVisibility(View.GONE);
      }

      View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
      {
        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
        if (shoutcastText != null)
        {
          shoutcastText.setText(trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
      }

      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

      if (trackInfoDescription != null && trackInfoDescription.length() > 0)
      {
        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
        if (descriptionText != null)
        {
          descriptionText.setText(trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);

          // Scroll back to the previous position
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
          {
            // Posted so the scroll happens after the text is laid out; an immediate scrollTo on
            // the unmeasured view would be lost.
            scrollView.post(new Runnable()
            {
              public void run()
              {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO_ID)
    {
      executePendingMetadataRequest();
    }
  }

  /**
   * Starts the lookup for pendingItem. Stream items get a Shoutcast query unless the URI last
   * failed. Asset items are read through an opened file descriptor, and other items through a
   * remote task. Each task reports to a listener that ends in showTrackInfo or a fallback, and no
   * item at all posts the error runnable.
   */
  private void executePendingMetadataRequest()
  {
    final AudioItem item = pendingItem;
    // Reached when dialog 3 is shown with nothing pending; the error runnable handles the dialog.
    if (item == null)
    {
      if (handler != null)
      {
        handler.post(new Audio539591ErrorRunnable(this));
      }
      return;
    }

    if (item.type.isStream())
    {
      // Look up the stream's metadata unless the last lookup for it failed
      String uri = item.uri;
      // A uri equal to lastBadUrl skips the Shoutcast lookup and shows the info with an empty
      // ShoutcastInfo.
      if (isNewUrl(uri))
      {
        this.pendingItem = item;

        // The listener gets the item, so the result can be shown against the right track.
        ShoutcastLookupTask task = new ShoutcastLookupTask(new Audio539591ShoutcastListener(this, item));
        trackInfoTask = task;
        task.execute(new String[]{item.uri});
      }
      else
      {
        showTrackInfo(item, ShoutcastInfo.empty());
      }
    }
    else
    {
      this.pendingItem = item;

      final TrackInfoListener listener = new Audio539591TrackInfoListener(this, item);

      if (item.isAsset())
      {
        AssetInfoTask task = new AssetInfoTask(listener);
        trackInfoTask = task;
        try
        {
          // The asset is opened here, on the calling thread; only the metadata read runs in the
          // task.
          String path = item.uri;
          String folder = playlist != null ? playlist.folder : null;
          // For folder "music" and uri "a.mp3" the asset path is "music/a.mp3". A null or empty
          // folder, or no playlist yet, leaves the uri unchanged.
          if (folder != null && !"".equals(folder))
            path = folder + "/" + path;
          AssetFileDescriptor afd = getAssets().openFd(path);
          task.execute(new AssetFileDescriptor[]{afd});
        }
        catch (IOException ex)
        {
          // An asset that cannot be opened ends the request: state is cleared, the progress
          // dialog removed, and the item's title and description shown.
          ex.printStackTrace();
          trackInfoTask = null;
          pendingItem = null;
          if (handler != null)
          {
            handler.post(new Audio539591FallbackRunnable(this, item));
          }
        }
      }
      else
      {
        // Neither a stream nor an asset: the item's URI is passed to RemoteInfoTask.
        RemoteInfoTask task = new RemoteInfoTask(listener);
        trackInfoTask = task;
        task.execute(new String[]{item.uri});
      }
    }
  }

  /**
   * Returns true if the uri passed is not the one recorded in lastBadUrl.
   *
   * @param uri The uri to check
   * @return True if the uri differs.
   */
  private boolean isNewUrl(String uri)
  {
    // A null URI is never new. With lastBadUrl null, every non-null URI is new.
    return uri != null && !uri.equals(lastBadUrl);
  }

  /** True if the cache holds an existing local file with the given name */
  private boolean hasCachedFile(String fileName)
  {
    // Checks the file on disk, so the result follows deletions made outside the cache service;
    // false when the service is unbound or the name is empty.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getCachePath(fileName)).exists();
  }


  private static String formatTime(int ms)
  {
    // Millisecond positions from the service are turned into display text by TimeFormat.
    return TimeFormat.format(ms);
  }

  /**
   * Checks the radio items that match the saved shuffle and repeat modes each time the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    /*
     * Check the active shuffle and repeat modes.
     */
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        Playlist.ShuffleMode mode = getShuffleMode();
        item = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) item.setChecked(true);
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        // OFF's item is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks it.
        int id = R.id.repeat_mode_off;
        switch (mode)
        {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
        }

        item = subMenu.findItem(id);
        if (item != null) item.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 resume the stored sound request when the first result is a grant. The index comes
   * from permissionTrackIndex, not the callback. The pending request is cleared for every code,
   * the default one included.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Success - write the sound
          startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Success - write the sound
          startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // Success - write the sound
          startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  /**
   * Only expandable playlists refresh on return. EXPANDED status expands again; SAVED status loads
   * a saved copy up to a day old; any other status changes nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdHelper.refresh();

      /*
       * Expand the asset playlist or load a saved copy if we can
       */
      PlaylistStatus status = Audio539591_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(AlarmManager.INTERVAL_DAY);
      }

    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a configuration change is keeping instance objects; onPause resets the flag.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the lookup and dialog state, the menu flags and the title text so onCreate can rebuild
   * the same screen.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    savedInstanceState.putString("LastBad7Html", lastBadUrl);

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the info dialog is up; otherwise the field keeps its
    // last value and is not saved.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Refreshes the player type, binds the player service unless bound or binding, and binds the
   * cache service. It then registers the three local receivers and refreshes the controls.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      // The START action with player type 0 is used only for binding; playback begins later
      // through play intents.
      Intent intent = new Intent("com.pelsara.nada.dering.lucu.audio.action.START", null, Audio539591.this,
          AudioService.class);
      intent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Bound on every onStart and matched by the unbind in onStop.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);



    // Receives state, now-playing text, position, track-change and error broadcasts from
    // AudioService.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.pelsara.nada.dering.lucu.broadcast.STATE_CHANGED");
      filter.addAction("com.pelsara.nada.dering.lucu.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.pelsara.nada.dering.lucu.broadcast.POSITION_CHANGED");
      filter.addAction("com.pelsara.nada.dering.lucu.broadcast.TRACK_CHANGED");
      filter.addAction("com.pelsara.nada.dering.lucu.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.pelsara.nada.dering.lucu.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.pelsara.nada.dering.lucu.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    // Receives load, no-load, save, expand and error results from the playlist manager.
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver =
        new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    // Do required updates such as show control state, settings, etc.
    updateControls();
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // Saves only expandable playlists, and only when no save or expand is already running.
    if (playlistExpandable && !Audio539591_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }

    // Stops a running cache sync, whose loop checks isCancelled between items.
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinds only if a bind was made, since unbinding an unbound connection throws.
    if (serviceBound || serviceBinding)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    unbindService(cacheConnection);
    cacheBound = false;

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }


    // Dropping these view references makes later setters and progressUpdater look the views up
    // again or skip them.
    trackTitleView = null;
    seekBar = null;

    // Ends any refresh spinner, since the PLAYLIST_EXPANDED broadcast will not reach this receiver
    // after onStop.
    hideRefreshProgress();
  }

  private void requestWriteSettingsPermission(int requestCode, final int index)
  {
    // The playlist position travels in permissionTrackIndex until the settings screen returns.
    permissionRequestCode = requestCode;
    permissionTrackIndex = index;

    // On OK it opens the system write-settings page for this package; the result comes back to
    // onActivityResult under REQUEST_WRITE_SETTINGS. Cancel or back clears the pending request.
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.pelsara.nada.dering.lucu"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    }
    );
  }

  /**
   * One listener handles both buttons and tells them apart by the which argument; the cancel
   * listener covers dismissal by back or an outside tap.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /** Applies the given color, or the toolbar theme's color when -1, to the player controls */
  private void applyColors(int color)
  {
    if (color == -1)
    {
      // -1 keeps primaryColor at its default unless the toolbar theme resolves to a style with a
      // primary colour.
      int themeStyle = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
      if (themeStyle != 0)
      {
        primaryColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, themeStyle));
      }
    }
    else
    {
      primaryColor = color;
    }

    // activeColor starts equal to primaryColor and is replaced by the theme's secondary colour
    // when the toolbar theme resolves. Only the shuffle and repeat indicators use it here; every
    // other control gets primaryColor.
    activeColor = primaryColor;
    int themeStyle = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
    if (themeStyle != 0)
      activeColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, themeStyle), primaryColor);

    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    view = (ImageView) findViewById(R.id.pause);
    if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) textView.setTextColor(primaryColor);

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) textView.setTextColor(primaryColor);

    view = (ImageView) findViewById(R.id.prev);
    if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    view = (ImageView) findViewById(R.id.next);
    if (view != null) view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) textView.setTextColor(primaryColor);
  }


  @Override
  protected void onToolbarSwatchReady(int color, int accentColor)
  {
    // A colour of -1 leaves the bar background unchanged. The accent is always applied, and -1
    // there falls back to the theme colours.
    if (color != -1)
    {
      toolbarColor = color;

      android.widget.LinearLayout toolbar = (android.widget.LinearLayout) findViewById(R.id.music_controls);
      if (toolbar != null) toolbar.setBackgroundColor(toolbarColor);
    }

    applyColors(accentColor);
  }


  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio539591_activity_title);
  }

  private static String getEventName()
  {
    // Returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  /**
   * Maps a RingtoneManager type to its label for the error toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getTypeLabel(int type)
  {
    int id = 0;
    switch (type)
    {
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(id);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Asks the shared checker whether a parent screen can be reached, using the "material" tag.
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Parent activity class names come from the activity_000_classes string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }


  /**
   * statusText is stored even when the view is missing, so the text survives until the view exists
   * or the state is saved.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(title);
  }

  private void setCurrentTime(String time)
  {
    if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) timeCurrentView.setText(time);
  }

  private void setTotalTime(String time)
  {
    if (timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) timeTotalView.setText(time);
  }

  private SharedPreferences getPrefs()
  {
    // Private file under the PREFS name, shared by every instance of this screen.
    return this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Saves the mode in the shared preferences */
  private void setShuffleMode(Playlist.ShuffleMode mode, final String message)
  {
    if (playlist != null)
    {
      // The local playlist is reshuffled each time SHUFFLE is chosen; SEQUENTIAL only changes the
      // mode.
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    // Always set the shuffle on the audio service's playlist if it changed
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    // The service's playlist is updated too. It is reshuffled only when its order differs from the
    // local one, so both keep one order.
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        /*
         * If playlists only represent the order differently, don't
         * reshuffle.
         */
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
          servicePlaylist.shuffle();
      }
    }


    updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        // Stored as the enum name and written with commit, so getShuffleMode sees it at once.
        editor.putString(PLAYLIST_MODE_KEY, mode.name());
        editor.commit();
      }
    }

    // The menu path passes null, so only the indicator buttons show a toast.
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Redraws both indicators from the saved modes, for example after the service connects or a
   * playlist loads.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Recolours the shuffle button: SEQUENTIAL and any other mode use activeColor with the plain
   * icon; SHUFFLE only switches to primaryColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    // Set shuffle mode indicator
    ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (v != null)
    {
      switch (mode)
      {
        case SEQUENTIAL:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS use the plain icon. OFF is drawn with
   * activeColor, and ONE_TRACK and ALL_TRACKS with primaryColor.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
    if (v != null)
    {
      switch (mode)
      {
        case OFF:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          v.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
          v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /** Saves the mode in the shared preferences */
  private void setRepeatMode(Playlist.RepeatMode mode, final String message)
  {
    // The service and the local playlist get the same mode, so whichever one advances the next
    // track follows it.
    if (audioService != null) audioService.setRepeatMode(mode);
    if (playlist != null) playlist.repeatMode = mode;

    updateRepeatIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(REPEAT_MODE_KEY, mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) showToast(message);
  }

  /** Restores the saved repeat mode, falling back to the playlist's or the audio service's */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      // The default is OFF's name. valueOf throws for a name that is not a RepeatMode constant,
      // and mode stays null only when prefs is null.
      String modeName = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeName);
    }

    // Reached only without preferences: the playlist's mode, then the service's, then OFF.
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  /** Restores the saved shuffle mode, falling back to the playlist's or the audio service's */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      // The default is SEQUENTIAL's name, and the same valueOf rule as getRepeatMode applies.
      String modeName = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeName);
    }

    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Saves the first visible item position in the playlist view, along with
   * the playlist's player state and current track.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null)
    {
      // The first fully visible row is stored; with none, 0 is stored.
      int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // With no row fully visible, 0 is stored instead.
      if (viewIndex == RecyclerView.NO_POSITION) viewIndex = 0;

      // Per-activity preferences, separate from the PREFS file used for the modes.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt(LIST_INDEX_KEY, viewIndex);
          if (playlist != null)
          {
            // The player state and current index are stored only when a playlist exists.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private boolean isPlaylistActive()
  {
    // True only when the service is bound and is playing this same playlist, as judged by
    // isSameAs.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private void expandPlaylist()
  {
    // Starts the manager's expand. An empty playlist carrying this screen's name, source, modes
    // and owner is placed in the manager's static slot. The intent names the four resource arrays
    // and the save file, and asks for a save after expanding. The spinner runs until
    // PLAYLIST_EXPANDED or an expand error arrives.
    Intent intent = new Intent("com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.action.EXPAND",  null,
        getApplicationContext(), Audio539591_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio539591/playlist_981084_616434_539591";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();

    // The slot is filled before startService, so the manager finds the playlist when it handles
    // the intent.
    Audio539591_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539591_track_files);
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539591_track_titles);
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539591_track_descriptions);
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539591_track_types);
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", "Audio539591_playlist.json");
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshProgress();
  }

  private void savePlaylist()
  {
    // Saves the current playlist to the JSON file; the playlist goes into the static slot before
    // the service starts, so the manager saves this one.
    Intent intent = new Intent("com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.action.SAVE", null,
        this, Audio539591_PlaylistManager.class);
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", "Audio539591_playlist.json");
    Audio539591_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Shows the current playlist, creating the adapter once and swapping the playlist on later
   * calls. It scrolls back to the saved row, then runs any auto-play request once the service is
   * bound.
   */
  private void refreshList()
  {
    // Get the list view and create an adapter
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null)
    {
      RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio539591);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    /*
     * Restore the position in the list if we saved one.
     */
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      // Defaults to row 0 when nothing was saved.
      int index = prefs.getInt(LIST_INDEX_KEY, 0);

      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(index);
      }
    }

    if (playlist != null && audioService != null)
    {
      if (pendingAutoPlayTrack >= 0)
      {
        // Auto-play runs only when the service is stopped, or paused on a different playlist.
        // Example: paused on this playlist means no play, but the request is still cleared.
        boolean isLoadedForPlay = playlist.isSameAs(audioService.getPlaylist());

        boolean isStopped = audioService.isStopped();
        boolean isPaused = audioService.isPaused();

        // A requested track plays only when the service is stopped, or paused on another playlist.
        // The request is dropped either way.
        if (isStopped || (isPaused && !isLoadedForPlay))
        {
          playTrack(pendingAutoPlayTrack);
        }

        pendingAutoPlayTrack = -1;
        autoPlayFromStart = false;
      }
      else if (autoPlayFromStart)
      {
        boolean isLoadedForPlay = playlist.isSameAs(audioService.getPlaylist());

        boolean isStopped = audioService.isStopped();
        boolean isPaused = audioService.isPaused();

        if (isStopped || (isPaused && !isLoadedForPlay))
        {
          playTrack(0);
        }

        autoPlayFromStart = false;
      }
    }
  }

  private void updateControls()
  {
    // Re-finds the seek bar each time, since onStop nulls it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      // Active: the bar follows the prepared track's duration and position, and a playing track
      // starts the 1-second progress updates. Inactive: everything resets to no_track and 0:00.
      if (audioService != null && isPlaylistActive())
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          // Reflect state of audio service in controls
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when there is no view yet, no text, or the
          // text is the no_track placeholder, so a more specific message is kept.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            String title = audioService.getNowPlayingText();
            setTrackTitle(title);
          }
          int position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(formatTime(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1)
            setTotalTime(formatTime(duration));
          else
            setTotalTime("0:00");

          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // The listener is replaced on each call; it acts only on user drags.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          public void onStopTrackingTouch(SeekBar seekBar) {}
          public void onStartTrackingTouch(SeekBar seekBar) {}

          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              // Seeking is sent only while this playlist is active; otherwise just the label
              // follows the thumb.
              if (Audio539591.this.isPlaylistActive())
                audioService.seekTo(progress);
              setCurrentTime(formatTime(progress));
            }
          }
        });


        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        // This playlist is not active on the audio service
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();


        // Redrawing the rows clears any playing marks left from this playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  /** Shows the pause button while this playlist is playing, the play button otherwise */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // The pause button shows only when playing and this playlist is the service's; otherwise the
    // play button shows.
    boolean showPause = isPlaying && isPlaylistActive();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null)
    {
      if (showPause)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);

    if (pauseButton != null)
    {
      if (showPause)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /** Merges the playlist passed with the one held by the audio service and hands it to the service */
  private void mergePlaylist(Playlist newPlaylist)
  {
    // Does nothing until both the service and the new playlist exist.
    if (audioService == null || newPlaylist == null) return;

    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      Playlist.verify();

      // Chooses the current track when the service's list has different items from this.playlist
      // and is the same list as newPlaylist. It keeps the service's index if that entry matches
      // the service's current item. Otherwise it searches newPlaylist by item, then by URI, and
      // sets the index only if it is valid.
      if (!servicePlaylist.hasSameItems(playlist))
      {
        if (!servicePlaylist.isSameAs(newPlaylist)) return;

        int index = servicePlaylist.getCurrentIndex();

        if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index), audioService.getCurrentItem()))
        {
          AudioItem item = audioService.getCurrentItem();
          index = -1;
          if (item != null)
          {
            index = newPlaylist.indexOf(item);
            if (index == -1)
            {
              index = newPlaylist.indexOfUri(item.uri);
            }
          }
        }

        if (newPlaylist.isValidIndex(index))
          newPlaylist.setCurrentIndex(index);
      }

      // Always copy the player state
      newPlaylist.playerState = audioService.getPlayerState();
    }

    // Handed to the service even when the service had no playlist, always starting from position
    // 0.
    audioService.setPlaylist(newPlaylist);
    audioService.startPosition = 0;
  }

  /**
   * Checks that external storage is mounted, that the playlist exists, that the index is valid,
   * that the item is not a stream, and that a ringtone has a phone radio. Each failure shows a
   * toast and returns. The item, playlist folder and type then go to SetRingtoneService.
   */
  private void startSetRingtone(int index, int type)
  {
    // Check for availability of a writeable SD card
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;
    if (playlist.isValidIndex(index))
      item = playlist.getItem(index);

    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    boolean live = item.type.isStream();
    if (live)
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }

    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    /*
     * Set the selected ringtone
     */
    Intent updateIntent = new Intent(this, SetRingtoneService.class);
    // The folder goes with the item so the service can locate the audio file.
    updateIntent.putExtra("com.pelsara.nada.dering.lucu.SetRingtoneService.AUDIO_ITEM", item);
    updateIntent.putExtra("com.pelsara.nada.dering.lucu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    updateIntent.putExtra("com.pelsara.nada.dering.lucu.SetRingtoneService.RINGTONE_TYPE", type);
    startService(updateIntent);
  }

  private void showToast(String message)
  {
    // Empty or null messages are ignored; a reused toast replaces any message still on screen.
    if (message == null || message.length() <= 0) return;

    if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if (toast != null)
    {
      toast.setText(message);
      toast.show();
    }
  }

  /** Broadcast receiver for multicasts from active audio service */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Reacts to AudioService broadcasts only while the service plays this playlist. State changes
     * set the buttons, blinker and title, and redraw the rows. Position changes move the seek bar
     * and time. Now-playing text and error messages go to the title line.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Ignore if it's not this playlist
      boolean isPlaylistActive = isPlaylistActive();
      if (!isPlaylistActive) return;

      if ("com.pelsara.nada.dering.lucu.broadcast.STATE_CHANGED".equals(action))
      {
        String stateString = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.STATE");
        intent.getIntExtra("com.pelsara.nada.dering.lucu.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlayerState constant; valueOf throws otherwise.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
        switch (state)
        {
          // Preparing shows the pause button early and resets the position before playback begins.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;

          case Playing:
            updateControls();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          // The seek bar may have been nulled, so it is looked up again before resetting.
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();

            // A stopped player clears a real title but leaves the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.pelsara.nada.dering.lucu.broadcast.POSITION_CHANGED".equals(action))
      {
        // Set current time
        if (seekBar != null)
        {
          // Defaults to 0 when the extra is missing.
          int position = intent.getIntExtra("com.pelsara.nada.dering.lucu.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
        }
      }
      else if ("com.pelsara.nada.dering.lucu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String track = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While stopped, incoming text is replaced by an empty title
        // if a real title already shows.
        if (track == null || track.length() == 0)
        {
          track = getString(R.string.no_track);
        }
        else if (audioService != null && ((audioService.getPlayerState() == AudioService.PlayerState.Stopped)))
        {
          /*
           * Don't show updated text while stopped if the old text
           * exists
           */
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            track = "";
        }

        setTrackTitle(track);

      }
      else if ("com.pelsara.nada.dering.lucu.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.pelsara.nada.dering.lucu.broadcast.ERROR".equals(action))
      {
        // Error text replaces the title only when the broadcast carries one.
        String text = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.ERROR_MESSAGE");
        if (text != null)
          setTrackTitle(text);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.pelsara.nada.dering.lucu.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.pelsara.nada.dering.lucu.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /** Broadcast receiver notified when service finishes saving out current playlist or loading saved playlist */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces this one,
     * takes the current modes, is merged into the service and shown again. A failed load starts an
     * expand. An expand error stops the refresh spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the playlist is replaced, so it compares the service against the old
        // playlist; a service with no playlist counts as active.
        boolean playlistActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        // Reload in the appropriate shuffle and repeat modes, which the user may have changed before the load completed
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();


        // Get hold of loaded playlist
        Playlist loaded = Audio539591_PlaylistManager.getCurrentPlaylist();

        if (loaded != null)
        {
          // The loaded copy replaces the local playlist and gets the modes the user may have
          // changed during the load.
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergePlaylist(playlist);

          // Refresh the list
          refreshList();
          updateModeIndicators();
          // The loaded copy is saved again; the expand path does not do this, because its intent
          // already asked for a save after expanding.
          savePlaylist();

          // When the service was on the old list, it is moved to the new one with position 0.
          if (playlistActive)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // Refresh other controls that show a status
          updateControls();

          if (audioService != null && isPlaylistActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            startBlinking();
        }
      }
      else if ("com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        /*
         * The playlist could not be loaded. Begin an expand of
         * the playlist to refresh it.
         */
        expandPlaylist();
      }
      else if ("com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same order as the loaded case: the active check comes before playlist is replaced.
        boolean playlistActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        // Reload in the appropriate shuffle and repeat modes, which the user may have changed before the load completed
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Get hold of loaded playlist
        Playlist loaded = Audio539591_PlaylistManager.getCurrentPlaylist();

        // We have now loaded the expanded asset playlist.
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergePlaylist(playlist);

          // Refresh the playlist view
          refreshList();
          updateModeIndicators();

          if (playlistActive)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // The spinner stops whether or not a playlist came back.
        hideRefreshProgress();
      }
      else if ("com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // No notification here
      }
      else if ("com.pelsara.nada.dering.lucu.Audio539591.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // A problem was encountered loading, saving, or expanding the playlist.
        String statusText = intent.getStringExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.STATUS");
        if (statusText != null)
        {
          // The status extra must name a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            // Only expand errors stop the spinner; save and load errors change nothing here.
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }


    }
  }

  private void hideRefreshProgress()
  {
    // Collapsing the action view ends the spinner, and the pending flag is cleared either way.
    if (refreshItem != null)
    {
      MenuItemCompat.collapseActionView(refreshItem);
    }

    progressPending = false;
  }

  /**
   * If this is called before the action bar items are complete, set the
   * progressPending flag
   */
  private void showRefreshProgress()
  {
    // With no menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      progressPending = false;
    }
    else
    {
      progressPending = true;
    }
  }

  private boolean canWriteSettings()
  {
    // On API 23 and later write-settings access is granted by the user; earlier versions grant it
    // at install, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return (Settings.System.canWrite(this));
    }

    return true;
  }

  private boolean isPhoneCapable()
  {
    // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE returns false,
    // which blocks the ringtone option.
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null) return true;

    int type = tm.getPhoneType();
    if (type == TelephonyManager.PHONE_TYPE_NONE) return false;

    return true;
  }
}
