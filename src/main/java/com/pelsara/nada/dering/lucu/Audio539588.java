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
 * The adapter calls back into onTrackSelected when a row is tapped and into
 * onCreateTrackContextMenu when a row's menu is built; View.OnClickListener covers the transport
 * and mode buttons wired in onCreate.
 */
public class Audio539588 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistActionListener {
  private static boolean enabled = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it about the "material"
   * parent.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Set only from onToolbarSwatchReady when it gets a real color, and painted as the music
   * controls' background.
   */
  private int toolbarColor;
  /**
   * The last text passed to setTrackTitle, kept even when the title view is missing;
   * refreshControls and the receivers compare it with the no_track string to decide whether to
   * overwrite it, and it is saved across recreation.
   */
  private String statusText;
  /**
   * Filled from the binder in playerConnection and cleared in onDestroy; every use checks it for
   * null because it is empty until the player connects.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Null until cacheConnection connects; the download, delete and reset menu actions fall back to
   * sending intents to AudioCacheService when it is null.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private Audio539588.PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * A new task starts on each cache connection and onStop cancels it, so at most the latest one is
   * tracked here.
   */
  private Audio539588.CacheSyncTask cacheSyncTask;
  /**
   * Inflated by onCreateDialog(2), filled by onPrepareDialog(2), and read by onSaveInstanceState
   * to save the dialog's scroll offset.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Non-null while a track info lookup is wanted or running; onPrepareDialog(3) starts the lookup
   * for it, and it is saved as a parcelable so a recreated screen shows the progress dialog again.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running lookup, cancelled when the progress dialog is cancelled or the screen is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isNewBadUrl compares against this; a stream whose uri equals it skips the network lookup.
   * Being volatile, a write from another thread is seen here without locking.
   */
  volatile String lastBadUrl;
  /**
   * True when the playlist resources must be expanded by the manager service; then the list is
   * loaded from its JSON file, saved in onStop and refreshed in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Asks refreshAdapter or the player connection to start track 0 once both the list and the
   * service are ready; onCreate sets it to false.
   */
  private boolean autoPlayPending;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
   */
  private boolean retainingInstance;
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
   * once, whether or not it actually plays.
   */
  private int autoPlayTrack = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until the options menu exists, and stays null when the refresh item is removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation asked for before the menu item existed; onCreateOptionsMenu starts
   * it later, and the flag survives recreation.
   */
  private boolean refreshPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable lists.
   */
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * The list this screen shows; onServiceConnected may swap it for the service's own instance when
   * both describe the same list.
   */
  private Playlist playlist;
  private AudioCacheControl boundServiceRef;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Looked up once in onCreate, -1 meaning not yet known; used for the share text fallback.
   */
  int appNameId = -1;
  /**
   * Ringtone type waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
   * numbers are the context menu groups and the permission request codes.
   */
  private int pendingPermissionType = -1;
  /**
   * Playlist row waiting to be set as a sound, -1 when nothing waits; always set and cleared
   * together with pendingPermissionType.
   */
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused by showToast, so a new message replaces the one on screen instead of
   * queuing behind it.
   */
  private Toast toast = null;
  /**
   * Color for play, pause, next, previous and the time and title text; applyToolbarColor replaces
   * it.
   */
  private int controlColor = -536870913;
  /**
   * Color for the shuffle and repeat indicators in their off state; applyToolbarColor derives it
   * from controlColor.
   */
  private int tintColor = -536870913;
  /**
   * serviceBinding means a bind was asked for, serviceBound that it connected; onStart binds only
   * when both are false and onStop unbinds when either is true.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate which context menu entries are added and which selections are acted on.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  private boolean showShareAction = true;
  /**
   * Toggled by the blinker on each tick to alternate the current time text between shown and
   * hidden.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed, so posted runnables run on the main thread and may
   * touch views and dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Player connection: it keeps the service reference, refreshes the controls, then reconciles the
   * two playlists and runs any pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      AudioCacheBinder binder = ((AudioCacheBinder) service);
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
      // Controls are refreshed before the list reconciliation below; refreshAdapter and
      // playTrackAt refresh again if a track starts.
      refreshControls();
      // A service paused on this list starts the time blink at once, as the Paused broadcast may
      // have gone out before this receiver was registered.
      if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with a non-empty list keeps it. When it describes the same list, this screen
        // adopts the service's instance so the current index and player state shown match
        // playback; when it is a different list, neither side changes.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePending(false);
        }
        // The autoplay request runs after the lists are settled; a specific track wins over the
        // plain start at track 0, and each is cleared so it fires once.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // Icons come from the stored preferences, not from the service's list.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };
  /**
   * Cache connection: once bound, it points the cache service at its files and starts a fresh
   * CacheSyncTask.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      AudioCacheBinder binder = ((AudioCacheBinder) service);
      cacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      // switchFile runs before mergeFile, first with the shared cache file name and then with this
      // screen's own cache file name.
      cacheService.switchFile("audio_cache.dat");
      cacheService.mergeFile("Audio539588_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      // The task reads the activity's fields in doInBackground, so this reference is set before
      // execute.
      cacheSyncTask.activity = Audio539588.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      boundServiceRef = null;
    }
  };
  /**
   * Toggles the current time view between visible and invisible on each tick; started while
   * playback of this list is paused and stopped through stopBlink.
   */
  private TimedBlinker blinker = new TimedBlinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Updates the seek bar and current time once a second for as long as the service reports
   * playing; once playing stops it no longer reposts itself, so the loop ends.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int timeMarker = audioService.getCurrentPosition();
          // A position of -1 means the player has none yet; the time then reads "0:00".
          if (timeMarker != -1) {
            seekBar.setProgress(timeMarker);
            setCurrentTime(TimeFormat.format(timeMarker));
          } else {
            seekBar.setProgress(timeMarker);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Repeat every second.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the listening_to share line for one item. A titled item gives its title with any album,
   * artist and year in brackets, for example title "Song", no album, artist "Band", year "1999"
   * gives "Song (Band, 1999)". A shareable url is then added after a space. An untitled item falls
   * back to its uri, and a null item to an empty argument.
   */
  private String buildTrackText(AudioItem item) {
    String trackText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) title += ", " + artist;
            if (hasYear) title += ", " + year;
          } else if (hasArtist) {
            title += artist;
            if (hasYear) title += ", " + year;
          } else if (hasYear) {
            title += year;
          }

          title += ")";
        }
        if (item.isShareableUrl()) {
          if (title.length() > 0) title += " ";
          title += item.uri;
        }
        trackText = title;
      } else {
        String trackUrl = item.uri;
        if (trackUrl != null && trackUrl.length() > 0) {
          trackText = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackText);
  }

  /**
   * Sets a sound once storage write permission is held, asking for it when it is not. The pending
   * fields are stored first because the dialog and the permission result finish the work later.
   * Type 1, 2 or 3 doubles as the request code that onRequestPermissionsResult switches on.
   */
  private void setRingtoneWithPermission(int type, int index) {
    pendingPermissionType = type;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Permission has not been granted
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain why the permission is needed before asking for it.
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // The same listener serves both buttons of showPermissionDialog, so which button was
            // pressed is read from `which`.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio539588.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // We can directly ask for the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    } else {
      // We have been granted the permission
      switch (type) {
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
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON list if it is no older than maxAge
   * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.action.LOAD", null, this,
        Audio539588_PlaylistManager.class);
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", "Audio539588_playlist.json");
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills the trackInfo* fields that onPrepareDialog(2) shows. With real stream info, the title
   * becomes the item title, two line separators and the now playing text, and the status block
   * lists online state, current and unique listeners, peak, maximum and bitrate on separate lines.
   * Artist, album and year are set to empty, so their sections are hidden.
   */
  private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
    String shoutcastText;
    // The empty info object is told apart by identity; the item's own title is used alone in that
    // case.
    if (info != null && info != ShoutcastInfo.empty()) {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = info.getNowPlaying().length() > 0
          ? item.title + separator + separator + info.getNowPlaying() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(info.peakListeners))).append(separator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(info.maxListeners))).append(separator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(info.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Ends a lookup: the pending state is cleared at once, and the dialog swap is posted to the
   * handler so it runs on the main thread even when a background task calls this.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is removed before the info dialog is shown, and the scroll offset
          // is reset so the new text opens at its top.
          removeDialog(3);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadUrl(item.uri);
        }
      });
    }
  }

  /** The lookup helpers call this once dialog 3 is removed: the lookup is over. */
  static void resetTrackInfo(Audio539588 activity) {
    activity.trackInfoTask = null;
    activity.pendingTrackInfoItem = null;
  }

  /** The trackInfo* fields are filled, so the dialog opens at the top of its text. */
  static void refreshTrackInfoViews(Audio539588 activity) {
    activity.trackInfoScrollY = 0;
  }

  /** Nothing to prepare: onPrepareDialog fills dialog 2 from the trackInfo* fields. */
  static void prepareTrackInfoDialog(Audio539588 activity) {
  }

  /**
   * SEQUENTIAL shows the plain shuffle icon in tintColor; SHUFFLE keeps the current drawable and
   * only tints it controlColor; any other value falls back to the plain icon in tintColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
          break;
        case SHUFFLE:
          color = controlColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies a shuffle mode to this screen's list and to the service's list, shuffling the local
   * list when turning shuffle on, then updates the icon, stores the mode under "PLAYLIST_MODE" and
   * shows the message if one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's list is shuffled again only when hasSameOrder reports it as different from
      // this screen's list, so a list both sides share is not shuffled twice.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so getShuffleMode reads the new value on the very next
        // call.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the repeat icon in tintColor; ONE_TRACK shows the repeat-one icon and ALL_TRACKS the
   * repeat icon, both ending tinted controlColor by the shared call after the switch.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = tintColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = controlColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
          color = controlColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the repeat mode on the service and on the local list, updates the icon and stores the
   * mode under "REPEAT_MODE" before showing any message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Builds the permission explanation dialog; OK and Cancel share one listener, and the separate
   * cancel listener covers back presses and taps outside.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible: pause only while playing and while the service holds
   * this screen's list. The buttons are looked up lazily because onStop and layout changes can
   * leave the fields null.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * True for a non-null uri that differs from lastBadUrl, for example "a" against a last bad "b";
   * a null uri gives false.
   */
  private boolean isNewBadUrl(String trackUrl) {
    return (trackUrl != null && !trackUrl.equals(lastBadUrl));
  }

  /**
   * Shows an explanation, and on OK opens the system page where this app can be allowed to change
   * system settings; onActivityResult picks up request code 50 and continues with the stored type
   * and row.
   */
  private void requestWriteSettingsPermission(int type, int index) {
    pendingPermissionType = type;
    pendingTrackIndex = index;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.pelsara.nada.dering.lucu"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Hands the new playlist to the service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.verify();
        // When the service's list has other items than this screen's list and is not the same list
        // as the new one, the service is playing something else and is left alone.
        if (!servicePlaylist.hasSameItems(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's selected index is kept only while it still points at the item being
          // played; otherwise the current item is looked up in the new list, first as an item and
          // then by uri, for example after a refresh reorders the rows.
          int selectedIndex = servicePlaylist.getCurrentIndex();
          if (selectedIndex == -1 || !AudioItem.matches(servicePlaylist.getItem(selectedIndex),
              audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              selectedIndex = newPlaylist.indexOf(currentItem);
              if (selectedIndex == -1) {
                selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              selectedIndex = -1;
            }
          }
          // An index of -1 or one outside the new list leaves the new list's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(selectedIndex)) {
            newPlaylist.setCurrentIndex(selectedIndex);
          }
        }
        // The new list takes the service's player state so rows keep showing playing or paused.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      // A service with no list at all also receives the new one here.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Sets controlColor from the given color, or, when it is -1, from the primary color of the
   * toolbar theme; without a toolbar theme a -1 keeps the previous controlColor. tintColor is then
   * the theme's secondary color for controlColor, and every control view is repainted.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      int themeRes = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        color = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, themeRes));
        controlColor = color;
      }
    } else {
      controlColor = color;
    }
    tintColor = controlColor;
    int themeRes = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      tintColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, themeRes), controlColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(controlColor);
    }
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(controlColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView) findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(controlColor);
    }
  }

  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the row holds
   * an item, that the item is not a live stream and that a ringtone has a phone radio to use it.
   * Each failed check shows a long toast and stops. Otherwise SetRingtoneService gets the item,
   * the playlist folder and the RingtoneManager type.
   */
  private void startSetRingtone(int index, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          }
          // Only the ringtone type needs a phone radio; notification and alarm sounds are set
          // without one.
          if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.pelsara.nada.dering.lucu.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.pelsara.nada.dering.lucu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.pelsara.nada.dering.lucu.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Marks the row as current on the local list, then starts it only when the adapter has an item
   * there and the service is known; the service receives this list first so TRACK_INDEX refers to
   * the same rows.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePending(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.pelsara.nada.dering.lucu.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes refreshControls replace the title with the service's
      // now playing text.
      trackTitleView = null;
      // Binding with the play intent lets playerConnection take over when the service is not yet
      // bound; refreshControls runs only on the already bound path.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshControls();
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Returns "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws
   * IllegalArgumentException, so callers pass only the three types used here.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int typeId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(typeId);
  }

  /**
   * statusText is updated even when no title view can be found, so the text survives until the
   * view exists.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Starts a full rebuild of the list from the resource arrays. A playlist holding only name,
   * source, modes and owner is placed in the manager's static cache, and the array ids travel in
   * the intent. SAVE_AFTER_EXPANDING asks for the result to be written to the JSON file. The
   * result arrives as PLAYLIST_EXPANDED, which stops the refresh animation started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio539588_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio539588/playlist_981084_616434_539588";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio539588_PlaylistManager.setCachedPlaylist(expander.build());
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio539588_track_files);
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio539588_track_titles);
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio539588_track_descriptions);
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio539588_track_types);
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", "Audio539588_playlist.json");
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use or hands it the current list, scrolls to the row saved by
   * savePlaybackState, then runs any pending autoplay once both the list and the service exist.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio539588));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // getPreferences uses this activity's own private file, the same one savePlaybackState writes
    // "listIndex" to; a missing value scrolls to row 0.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isActive = playlist.isSameAs(audioService.getPlaylist());
        // Autoplay never interrupts the service while it is playing this list. It fires only while
        // the service is stopped, or while it is paused on some other list. The requested track
        // is consumed either way.
        if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
          playTrackAt(autoPlayTrack);
        }
        // For example, with autoPlayTrack 3 while the service plays this same list, nothing starts
        // and the request is still dropped.
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean isActive = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isActive)) {
          playTrackAt(0);
        }
      }
      // Reached only with both the list and the service present, so a pending start waits until
      // refreshAdapter or the player connection sees both.
      autoPlayPending = false;
    }
  }

  /**
   * One preferences file holds the stored shuffle and repeat modes read and written by the methods
   * below.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.pelsara.nada.dering.lucu.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The stored "REPEAT_MODE" wins, defaulting to OFF when absent; the list's or service's mode is
   * used only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences preferences = getAudioPreferences();
    Playlist.RepeatMode repeatMode;
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
          preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same order as getRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    SharedPreferences preferences = getAudioPreferences();
    Playlist.ShuffleMode shuffleMode;
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
          preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Saves the first fully visible row (0 when none is fully visible), and, with a playlist, its
   * player state name and current index; refreshAdapter reads "listIndex" back to restore the
   * scroll position.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service is known and its list is the same list as this screen's; most
   * controls act on the service only in that case.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before API 23 there is no separate permission for system settings, so writing counts as
   * allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing telephony service counts as having a radio; only a reported PHONE_TYPE_NONE blocks
   * ringtones.
   */
  private boolean hasPhoneRadio() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expanding the action view shows the refresh progress; without a menu item the request is kept
   * in refreshPending for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      // The menu item does not exist yet; start once the menu is created.
      pending = true;
    }
    refreshPending = pending;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshPending = false;
  }

  /**
   * Looks up the seek bar again on each call, since onStop clears it. While the service holds this
   * list, the bar, times and title follow the player and the bar gains a seek listener. Otherwise
   * everything is reset to "0:00" and no_track, blinking stops and rows are redrawn.
   */
  private void refreshControls() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when the view was not cached, no text is set yet, or it
          // still reads no_track, so an error or custom text set by a broadcast is kept.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String timeText;
          if (position != -1) {
            seekBar.setProgress(position);
            timeText = TimeFormat.format(position);
          } else {
            seekBar.setProgress(0);
            timeText = "0:00";
          }
          setCurrentTime(timeText);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only drags by the user seek; progress set from code also fires this callback but
            // carries fromUser false.
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * The static cache is filled before the service starts, so the manager's SAVE action finds the
   * list to write.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.action.SAVE", null,
        this, Audio539588_PlaylistManager.class);
    intent.putExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.FILENAME", "Audio539588_playlist.json");
    Audio539588_PlaylistManager.setCachedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Needs both the blinker and the view; restoring visibility matters because a stop can land on
   * an invisible tick.
   */
  private void stopBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Negative positions come from rows without a valid adapter position and are ignored.
   */
  @Override
  public final void onTrackSelected(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    String eventName = getEventName();
    String activityTitle = getActivityTitleForAnalytics();
  }

  /**
   * Each entry's group id names the action (6 info, 1 ringtone, 2 notification sound, 3 alarm, 4
   * share) and its item id carries the row; onContextItemSelected reads both back.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist == null) return;
    if (!playlist.isValidIndex(position)) {
      return;
    }
    AudioItem audioItem = playlist.getItem(position);

    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry needs the flag and a phone radio; the other sound entries need only their
    // flag.
    if (allowRingtone && hasPhoneRadio()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (allowNotificationSound) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (allowAlarmSound) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (allowShare) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio539588_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Delegates to the shared parentChecker with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 50 comes back from the system settings page. If writing is now allowed and a row
    // waits, the flow re-enters setRingtoneWithPermission, which then checks storage permission;
    // otherwise the pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
          setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
        }
      } else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands this list to the service and asks for its current index, or 0 without a list. Prev
   * and next go to the service only while it plays this list, and otherwise move the local
   * selection and redraw rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
   * back to OFF.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int resId = v.getId();
      Intent intent;
      if (resId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          String action = audioService.getPlayAction();
          Class c = audioService.getClass();
          intent = new Intent(action, null, this, c);
          intent.putExtra("com.pelsara.nada.dering.lucu.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYER_TYPE", 0);
          startService(intent);
          String eventName = getEventName();
          String activityTitle = getActivityTitleForAnalytics();
        }
      } else if (resId == R.id.pause) {
        if (audioService != null) {
          String action = audioService.getPauseAction();
          Class c = audioService.getClass();
          intent = new Intent(action, null, this, c);
          startService(intent);
        }
      } else if (resId == R.id.stop) {
        if (audioService != null) {
          String action = audioService.getStopAction();
          Class c = audioService.getClass();
          intent = new Intent(action, null, this, c);
          startService(intent);
        }
      } else if (resId == R.id.prev) {
        boolean isActive = isPlayingPlaylist();
        if (isActive) {
          String action = audioService.getPrevAction();
          Class c = audioService.getClass();
          intent = new Intent(action, null, this, c);
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.moveToPrevious();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (resId == R.id.next) {
        boolean isActive = isPlayingPlaylist();
        if (isActive) {
          String action = audioService.getNextAction();
          Class c = audioService.getClass();
          intent = new Intent(action, null, this, c);
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (resId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (resId == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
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
   * The item id carries the row position and the group id the action; an id of -1 is not a row and
   * goes straight to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    AudioItem audioItem;
    switch (groupId) {
      // The progress dialog is opened with the chosen item; onPrepareDialog(3) starts the lookup
      // and later swaps in the info dialog.
      case 6:
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            boolean isLive = audioItem.type.isStream();
            pendingTrackInfoItem = audioItem;
            // The progress dialog starts the lookup for pendingTrackInfoItem in onPrepareDialog().
            showDialog(3);
          }
        }
        break;
      case 1:
        // Sound actions first need permission to change system settings, then storage permission;
        // each step keeps the type and row in the pending fields.
        if (allowRingtone) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
          return true;
        }
        break;
      case 2:
        if (allowNotificationSound) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
          return true;
        }
        break;
      case 3:
        if (allowAlarmSound) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
          return true;
        }
        break;
      case 4:
        // Shares text built by buildTrackText; an empty result falls back to listening_to with the
        // app name. Without a playlist or item only a toast is shown.
        if (allowShare) {
          Intent intent = null;
          if (playlist != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String link = buildTrackText(audioItem);
              if (link.length() == 0) link = getString(R.string.listening_to,
                  AppInfo.getAppName(this, appNameId));
              intent = new Intent(android.content.Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(android.content.Intent.EXTRA_TEXT, link);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;
      // Groups 14 and 15 both play the chosen row.
      case 14:
      case 15: {
        playTrackAt(position);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        return true;
      }
      // Group 16 pauses only when the row is the current one of the list the service is playing;
      // otherwise the switch breaks and the method still returns true.
      case 16:
        if (audioService != null && playlist != null) {
          boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position));
          if (isPlaying) {
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            String action = audioService.getPauseAction();
            Class c = audioService.getClass();
            Intent intent = new Intent(action, null, this, c);
            startService(intent);
            return true;
          }
        }
        break;
      case 17:
        if (audioService != null && playlist != null) {
          boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position));
          if (isPlaying) {
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            String action = audioService.getStopAction();
            Class c = audioService.getClass();
            Intent intent = new Intent(action, null, this, c);
            startService(intent);
            return true;
          }
        }
        break;
      // Group 18 resets saved progress to 0: for the row being played it also seeks the player to
      // 0, and for any other row it needs the cache service to store the reset. Rows are redrawn
      // only when something changed.
      case 18:
        if (audioService != null && playlist != null) {
          boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(position));
          boolean refreshAdapter = false;
          if (isPlaying) {
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(position), 0);
            }
            refreshAdapter = true;
          } else {
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(position), 0);
              refreshAdapter = true;
            }
          }
          if (refreshAdapter) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      // Group 11 downloads a cacheable, non-stream item and then plays it. The play intent carries
      // the row, player type, playlist id, the manager's action prefix and the title, plus a
      // PendingIntent that reloads the JSON list. It is wrapped in a PendingIntent for the
      // download to fire when done.
      case 11:
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
            // Fresh request codes from IdGenerator keep each PendingIntent distinct, so one built
            // for another row is not reused with stale extras.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            PendingIntent playPendingIntent = null;
            String title = audioItem.title;
            Intent intent = new Intent("com.pelsara.nada.dering.lucu.audio.action.PLAY", null, this,
                AudioService.class);
            intent.putExtra("com.pelsara.nada.dering.lucu.extra.TRACK_INDEX", position);
            intent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              intent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            intent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYLIST_MANAGER_PREFIX",
                Audio539588_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              intent.putExtra("com.pelsara.nada.dering.lucu.extra.TITLE", title);
            }
            Intent playlistManagerIntent = Audio539588_PlaylistManager.createLoadIntent(this,
                "Audio539588_playlist.json");
            int pendingRequestCode = IdGenerator.next();
            PendingIntent pendingIntent = PendingIntent.getService(this, pendingRequestCode,
                playlistManagerIntent, 0);
            intent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
            // Starts playback once the download has finished.
            playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
            if (playPendingIntent != null) {
              // The bound cache service takes the download directly; without it the same request
              // goes out as a DOWNLOAD intent with the autoplay extras.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, playPendingIntent);
              } else {
                intent = new Intent("com.pelsara.nada.dering.lucu.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.pelsara.nada.dering.lucu.extra.AUTOPLAY", true);
                intent.putExtra("com.pelsara.nada.dering.lucu.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(intent);
              }
            } else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            return true;
          }
        }
        break;
      // Group 12 downloads without playing, directly or through a DOWNLOAD intent with AUTOPLAY
      // false.
      case 12:
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
            if (cacheService != null) {
              cacheService.downloadFile(audioItem.uri);
              return true;
            }
            Intent intent = new Intent("com.pelsara.nada.dering.lucu.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.pelsara.nada.dering.lucu.extra.AUTOPLAY", false);
            startService(intent);
            return true;
          }
        }
        break;
      // Group 13 can cancel only through the bound cache service; without it nothing is sent.
      case 13:
        if (playlist != null && cacheService != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      // Group 19 deletes the cached file, directly or through a DELETE intent.
      case 19:
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
              return true;
            }
            Intent intent = new Intent("com.pelsara.nada.dering.lucu.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.pelsara.nada.dering.lucu.extra.FROM_URI", audioItem.uri);
            startService(intent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Inflates the controls, wires the buttons and the list, restores saved dialog and title state,
   * reads the autoplay request, then gets the playlist. An expandable list is loaded by the
   * manager, a plain one is built from resources here. If the manager is already busy, its
   * broadcast will deliver the list.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio539588_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      // When the stub inflates nothing, it is hidden so no empty space is left.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameId(this);
    }
    // True when a track info lookup was under way before recreation; it forces a fresh playlist
    // load below.
    boolean showingProgress = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) showingProgress = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // Only when the manager is idle is a new load or build started, so two requests do not
    // overlap.
    if (!Audio539588_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio539588_track_types,
          R.array.Audio539588_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        long maxAge = 0; // Reload immediately while a track info dialog is being restored.
        if (!showingTrackInfo && !showingProgress) {
          maxAge = DateUtils.DAY_IN_MILLIS;
        }
        loadPlaylist(maxAge); // Use cached list if it's not too old.
      } else {
        // A plain list is built right away from the resource arrays, with the stored modes and
        // this class as owner.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio539588/playlist_981084_616434_539588";

        expander = expander.fromResources(this,
            R.array.Audio539588_track_files,
            R.array.Audio539588_track_titles,
            R.array.Audio539588_track_descriptions,
            R.array.Audio539588_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        refreshAdapter();
      }
    } else {
      // While the manager is busy on a fresh start, only the flags are worked out; a recreated
      // screen already has them from its saved state.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio539588_track_types,
            R.array.Audio539588_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio539588_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadContentAd(Audio539588.this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies real
    // ones.
    applyToolbarColor(-1);
  }

  /**
   * Dialog 2 is the info dialog built around trackInfoView, and either closing path clears
   * showingTrackInfo. Dialog 3 is the indeterminate progress dialog; cancelling it stops a running
   * lookup and removes the dialog, so it is created fresh next time.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                  }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                })
            .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // With showShareAction the share item is always shown as an action with its icon; otherwise it
    // is removed.
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item now exists, so an animation asked for earlier starts here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(Audio539588.this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * A running lookup is cancelled so it cannot post dialogs to a destroyed screen, and the service
   * reference is dropped.
   */
  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Share uses the service's now playing text and any shareable uri when a track is prepared, else
   * the current playlist item, else the app name. Refresh saves the scroll and track and then
   * rebuilds the list. Repeat entries act only with a playlist, and stop sends the stop action
   * when the service is known.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    switch (item.getItemId()) {
      case R.id.share: {
        String trackName = "";
        if (audioService != null && audioService.isPrepared()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 &&
              !trackTitle.equals(getString(R.string.no_track))) {
            trackName = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareableUrl()) {
            if (trackName.length() > 0) trackName += " ";
            trackName += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          trackName = buildTrackText(currentItem);
        }
        String link = trackName;
        if (link.length() == 0) link = getString(R.string.listening_to,
            AppInfo.getAppName(this, appNameId));
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, link);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.refresh: {
        savePlaybackState();
        expandPlaylist();
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.stop: {
        if (audioService != null) {
          String action = audioService.getStopAction();
          Class c = audioService.getClass();
          Intent intent = new Intent(action, null, this, c);
          startService(intent);
        }
        handled = true;
        break;
      }
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  /**
   * Saves the scroll position and current track each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Dialog 2 is filled from the trackInfo* fields each time it is shown: empty sections are hidden
   * with their heading and divider, and the saved scroll offset is restored. Dialog 3 starts the
   * lookup for pendingTrackInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Skipped when the dialog is no longer wanted or its view was not inflated.
        if (!showingTrackInfo || trackInfoView == null) {
          return;
        }
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          String titleText = "";
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText = trackInfoTitle;
          } else {
            titleText = getString(R.string.track_has_no_title);
          }
          titleView.setText(titleText);
        }

        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        boolean hasArtist = (trackInfoArtist != null && trackInfoArtist.length() > 0);
        if (hasArtist) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }

        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        boolean hasAlbum = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
        if (hasAlbum) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }

        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        boolean hasYear = (trackInfoYear != null && trackInfoYear.length() > 0);
        if (hasYear) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }

        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        boolean hasShoutcast = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
        if (hasShoutcast) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }

        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        boolean hasDescription = (trackInfoDescription != null && trackInfoDescription.length() > 0);
        if (hasDescription) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after layout, when the new text has its height;
              // scrolling earlier could be clamped to 0.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
        break;
      case 3:
        // A stream is looked up over the network unless its uri matches lastBadUrl. A non-stream
        // item is read from an asset file descriptor or from its remote uri. The listeners passed
        // in report back through showTrackInfo.
        if (pendingTrackInfoItem != null) {
          AudioItem audioItem = pendingTrackInfoItem;

          if (audioItem.type.isStream()) {
            if (!isNewBadUrl(audioItem.uri)) {
              // This stream's status page already failed before; show what we have.
              showTrackInfo(audioItem, ShoutcastInfo.empty());

            } else {
              pendingTrackInfoItem = audioItem;
              ShoutcastTrackListener trackListener = new ShoutcastTrackListener(this, audioItem);
              ShoutcastLookupTask shoutcastTask = new ShoutcastLookupTask(trackListener);
              trackInfoTask = shoutcastTask;
              shoutcastTask.execute(audioItem.uri);
            }
          } else {
            pendingTrackInfoItem = audioItem;
            TrackInfoLoadCallback trackListener =
                new TrackInfoLoadCallback(this, audioItem);
            if (audioItem.isAsset()) {
              AssetInfoTask audioLoadTask = new AssetInfoTask(trackListener);
              trackInfoTask = audioLoadTask;
              String trackUrl;
              try {
                trackUrl = audioItem.uri;
                // Asset paths are relative to the playlist folder. For example, folder "tracks"
                // and url "a.mp3" open "tracks/a.mp3"; an empty or null folder, or no playlist yet,
                // opens the url as it stands.
                String path = playlist != null ? playlist.folder : null;
                if (path != null && !("".equals(path))) {
                  trackUrl = path + "/" + audioItem.uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(trackUrl);
                audioLoadTask.execute(afd);
              } catch (IOException exception) {
                // If the asset cannot be opened, the pending state is cleared and the item's own
                // title and description are shown from the handler.
                exception.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null) {
                  Runnable fallbackRunnable =
                      new TrackInfoFallbackRunnable(this, audioItem);
                  handler.post(fallbackRunnable);
                }
                return;
              }
            } else {
              RemoteInfoTask remoteLoadTask = new RemoteInfoTask(trackListener);
              trackInfoTask = remoteLoadTask;
              remoteLoadTask.execute(audioItem.uri);
            }
          }
        } else  {
          if (handler != null) {
            handler.post(new ClearTrackInfoRunnable(this));
          }
        }
        break;
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem;
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu subMenu = shuffleMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int selectedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        menuItem = subMenu.findItem(selectedId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu subMenu = repeatMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int selectedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            selectedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            selectedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        menuItem = subMenu.findItem(selectedId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the ringtone types from setRingtoneWithPermission. A grant sets the
   * sound for the pending row and a denial does nothing. The pending fields are cleared in every
   * case, even for codes passed on to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For an expandable list, reads the manager's last status when the screen comes back: EXPANDED
   * triggers a new expansion, SAVED a load of the file if it is at most a day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus loadStatus = Audio539588_PlaylistManager.readStatus(this);
      if (loadStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (loadStatus == PlaylistStatus.SAVED) {
        long maxAge = DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge); // Load cached list.
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the instance is being kept across a configuration change; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog's scroll offset is read only while it is showing; otherwise the stored offset keeps
   * its previous value.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the player with a START intent unless a bind already exists or is in progress, always
   * binds the cache service, registers each receiver once, then refreshes the controls from
   * whatever state is known.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent startIntent = new Intent("com.pelsara.nada.dering.lucu.audio.action.START", null, this,
          AudioService.class);
      startIntent.putExtra("com.pelsara.nada.dering.lucu.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pelsara.nada.dering.lucu.broadcast.STATE_CHANGED");
      filter.addAction("com.pelsara.nada.dering.lucu.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.pelsara.nada.dering.lucu.broadcast.POSITION_CHANGED");
      filter.addAction("com.pelsara.nada.dering.lucu.broadcast.TRACK_CHANGED");
      filter.addAction("com.pelsara.nada.dering.lucu.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.pelsara.nada.dering.lucu.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.pelsara.nada.dering.lucu.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    refreshControls();
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding. It then cancels
   * the sync task, unbinds both services, unregisters the receivers and drops cached views, so
   * onStart looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Audio539588_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind, or the activity can't be garbage collected.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // Unbound even before it connected, as onStart always binds it.
    unbindService(cacheConnection);
    cacheBound = false;

    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * A real color paints the music controls background; the text color always goes to
   * applyToolbarColor, where -1 means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Recognizes the ringtone set and error broadcasts; neither changes the screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean handled = false;
      if ("com.pelsara.nada.dering.lucu.SetRingtoneService.RINGTONE_SET".equals(action)) {
        handled = true;
      } else if ("com.pelsara.nada.dering.lucu.SetRingtoneService.ERROR".equals(action)) {
        handled = true;
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Applies player broadcasts to the controls, but only while the service holds this screen's
   * list, so another list's playback does not change this screen. STATE_CHANGED carries the state
   * name, which is parsed with valueOf.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.pelsara.nada.dering.lucu.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.STATE");
        intent.getIntExtra("com.pelsara.nada.dering.lucu.extra.PLAYER_TYPE", 0);

        AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
        switch (playerState) {
          // Preparing shows the pause button and zero progress at once, before the track has a
          // duration.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // Stopped resets progress and clears the title unless it already reads no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlink();
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing refreshes everything, which also restarts the once a second progress updates.
          case Playing:
            refreshControls();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          // Paused starts blinking the time; the row redraw below shows the new state.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.pelsara.nada.dering.lucu.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar must already exist, and a missing SEEK_POSITION moves it to 0.
        if (seekBar != null) {
          int timeMarker = intent.getIntExtra("com.pelsara.nada.dering.lucu.extra.SEEK_POSITION", 0);
          seekBar.setProgress(timeMarker);
          setCurrentTime(TimeFormat.format(timeMarker));
        }
      } else if ("com.pelsara.nada.dering.lucu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; a stopped player whose title is not no_track shows an empty
        // title instead.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null) {
          AudioService.PlayerState state = audioService.getPlayerState();
          if (state == AudioService.PlayerState.Stopped && statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.pelsara.nada.dering.lucu.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do.
      } else if ("com.pelsara.nada.dering.lucu.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * This reconciles the cache service's per-url states with the playlist. It checks whether
   * downloaded files still exist, starts queued downloads when allowed, and mirrors the player's
   * state on the item that is playing. It returns Boolean.TRUE when any row may need redrawing.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set before execute; the task reads the list, the cache service and the player through it.
     */
    Audio539588 activity;

    @Override
    protected final Object doInBackground(Object... params) {
      boolean playlistChanged = false;
      // Nothing is checked until both a playlist and a bound cache service exist; the result is
      // then false.
      if (activity.playlist != null && activity.cacheService != null) {
        // Both settings are read once per run, so a change during the loop takes effect on the
        // next sync.
        boolean allowDownload = DownloadSettings.isEnabled();
        boolean autoDownload = DownloadSettings.isAutoDownload();
        if (activity.audioService != null) {
          boolean isActive = activity.playlist.
              isSameAs(activity.audioService.getPlaylist());
          // When the service is playing another list, AudioItem.none() stands in for the current
          // item, so no item of this list counts as current.
          AudioItem currentItem = (isActive) ?
              activity.audioService.getCurrentItem() :
              AudioItem.none();
          int count = activity.playlist.size();
          for (int index = 0; index < count; index++) {
            // Cancellation is checked once per row, so onStop stops the loop between rows.
            if (isCancelled()) break;
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem == null) continue;
            String itemUrl = audioItem.uri;
            boolean isCurrentItem = audioItem.matches(currentItem);
            if (activity.cacheService.isKnown(itemUrl)) {
              CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
              CacheItem.CacheState cacheState;
              // A pinned item with no file on disk is marked not downloaded. With downloads
              // disabled, every pinned item is marked that way, because fileAvailable is then
              // false.
              if (cacheItem.pinned) {
                boolean fileAvailable = (allowDownload &&
                    activity.cacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0 &&
                    new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                if (!fileAvailable) {
                  activity.cacheService.setDownloaded(itemUrl, false);
                  playlistChanged = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileAvailable = (allowDownload &&
                    activity.cacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0 &&
                    new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                if (fileAvailable) {
                  activity.cacheService.setDownloaded(itemUrl, true);
                } else {
                  activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                }
                playlistChanged = true;
              }
              // Queue any items that should be downloaded.
              cacheState = cacheItem.state;
              // QUEUED items are downloaded only while auto-download is on, and live or
              // non-cacheable items never are.
              if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                if (audioItem.isCacheable() && !audioItem.type.isStream()) {
                  activity.cacheService.downloadFile(audioItem.uri);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                  cacheState == CacheItem.CacheState.STREAMING) &&
                  !(isActive && isCurrentItem)) {
                activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                playlistChanged = true;
              }
            }
            // Mirror the player's state on the active item.
            if (isActive && isCurrentItem) {
              // The row being played gets STREAMING or PLAYING while playing, PAUSED while paused,
              // and no change otherwise, such as while preparing.
              CacheItem.CacheState cacheState;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  cacheState = CacheItem.CacheState.STREAMING;
                } else {
                  cacheState = CacheItem.CacheState.PLAYING;
                }
                activity.cacheService.setStatus(itemUrl, cacheState);
                playlistChanged = true;
              } else if (activity.audioService.isPaused()) {
                activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                playlistChanged = true;
              }
            }
          }
        } else {
          AudioItem audioItem;
          int count = activity.playlist.size();
          for (int index = 0; index < count; index++) {
            if (isCancelled()) break;
            audioItem = activity.playlist.getItem(index);
            if (audioItem == null) continue;
            String itemUrl = audioItem.uri;
            if (activity.cacheService.isKnown(itemUrl)) {
              CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
              if (cacheItem.pinned) {
                boolean fileAvailable = (allowDownload &&
                    activity.cacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0 &&
                    new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                if (!fileAvailable) {
                  activity.cacheService.setDownloaded(itemUrl, false);
                  playlistChanged = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean fileAvailable = (allowDownload &&
                    activity.cacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0 &&
                    new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists());
                if (fileAvailable) {
                  activity.cacheService.setDownloaded(itemUrl, true);
                } else {
                  activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                }
                playlistChanged = true;
              }
            }
          }
        }
      }
      return new Boolean(playlistChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Rows are redrawn only after a run that was not cancelled and reported a change.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean playlistChanged = (Boolean) result;
      if (!isCancelled()) {
        if (playlistChanged && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Adopts lists delivered by the manager. A loaded or expanded list takes the stored modes, is
   * synced into the service and shown. A missing saved list triggers an expansion. Only an
   * expansion error stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // needReset is computed before the list is replaced, so it compares the service with the
        // list that was shown until now.
        boolean needReset = (audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist cachedList = Audio539588_PlaylistManager.getCachedPlaylist();
        if (cachedList != null) {
          playlist = cachedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The freshly loaded list is saved back at once through the manager.
          savePlaylist();
          // A service with no list or with the previous version of this list is switched to the
          // new one, starting from position 0.
          if (needReset) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshControls();

          // Restarts the blink when the service is paused on this list, as refreshControls stopped
          // it only on the inactive path.
          if (audioService != null && isPlayingPlaylist() &&
              audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        expandPlaylist();
      } else if ("com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean needReset = (audioService != null &&
            (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist cachedList = Audio539588_PlaylistManager.getCachedPlaylist();
        if (cachedList != null) {
          playlist = cachedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (needReset) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The animation stops even when no cached list was handed over.
        stopRefreshAnimation();
      } else if ("com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        // Nothing to do.
      } else if ("com.pelsara.nada.dering.lucu.Audio539588.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status =
            intent.getStringExtra("com.pelsara.nada.dering.lucu.PlaylistManager.extra.STATUS");
        if (status != null) {
          // The status name is parsed with valueOf; an error without a status extra is ignored.
          PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
          switch (loadStatus) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              return;
            default:
              return;
          }
        }
      }
    }
  }
}
