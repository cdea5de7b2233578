package com.pelsara.nada.dering.lucu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer. The screens bind to it (onBind hands out an AudioCacheBinder),
 * give it their list with setPlaylist and drive it with the play, pause, stop, next and previous
 * actions. It reports to them through local broadcasts, and shows a notification while playing.
 * A remote track that AudioCacheService holds plays from its cached file.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    /** Broadcast by name() in the STATE extra; the screens read it back with valueOf. */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.pelsara.nada.dering.lucu.";

    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The running instance, for the managers' static calls; touched on the main thread only. */
    private static AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Where the next prepared track starts, in ms; the screens reset it to 0. */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    private PlayerState playerState = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType = PlayerType.STREAM.ordinal();
    private AudioCacheService cacheService;
    private boolean streaming;

    // A PLAY for a list the service does not hold waits here until its manager loads it.
    private boolean resumePending;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (playerState == PlayerState.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
                broadcastManager.sendBroadcast(intent);
                mainHandler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((AudioCacheBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        unbindService(cacheConnection);
        releasePlayer();
        mainHandler.removeCallbacks(positionUpdater);
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new AudioCacheBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_START.equals(action) || ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent, playlistId, index);
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                startTrack();
            }
        }
        else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.moveToPrevious();
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY sent by a finished download names a list by id. The service asks that list's manager to
     * load it, shows the track's title meanwhile, and plays when onPlaylistLoaded brings the list.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index)
    {
        resumePending = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                resumePending = false;
                broadcastError(getString(R.string.audio_service_error_no_playlist));
            }
        }
    }

    /** The manager loaded a list from its file; a list the service waits for is played now. */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null && service.resumePending && loaded != null
                        && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.resumePending = false;
                    service.setPlaylist(loaded);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /** The manager expanded this list anew; a list the service waits for is played now. */
    public static void onPlaylistExpanded(Playlist expanded)
    {
        onPlaylistLoaded(expanded);
    }

    /**
     * Plays the track at index, or the list's current track for -1. The track already playing goes
     * on, and a paused one resumes.
     */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.audio_service_error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        boolean sameTrack = currentItem != null && AudioItem.matches(currentItem, playlist.getItem(index));
        playlist.setCurrentIndex(index);
        if (sameTrack && playerState == PlayerState.Paused) {
            player.start();
            setPlayerState(PlayerState.Playing);
        }
        else if (!sameTrack || playerState == PlayerState.Stopped) {
            startTrack();
        }
    }

    /**
     * Opens the list's current track: bundled ones from the playlist's asset folder, cached ones from
     * their file, others by URI.
     */
    private void startTrack()
    {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(currentItem.title != null ? currentItem.title : currentItem.uri);
        setPlayerState(PlayerState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = !currentItem.isAsset()
                && (cacheService == null || !cacheService.isCached(currentItem.uri));
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else {
                player.setDataSource(streaming ? currentItem.uri : cacheService.getPath(currentItem.uri));
            }
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setPlayerState(PlayerState.Playing);
    }

    /**
     * At the end of a track the repeat mode picks the next one: ONE_TRACK the same, the others the
     * next in the list's play order; past the last, ALL_TRACKS starts again and OFF stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (getRepeatMode() != Playlist.RepeatMode.ONE_TRACK) {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        }
        startTrack();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        return true;
    }

    /** The current track cannot be played: the screens get an ERROR, and the player stops. */
    private void fail()
    {
        broadcastError(getString(R.string.audio_service_error_play, nowPlayingText));
        stop();
    }

    private void pause()
    {
        if (playerState == PlayerState.Playing) {
            player.pause();
            setPlayerState(PlayerState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Broadcasts the new state, keeps the list's copy of it and shows the notification while playing. */
    private void setPlayerState(PlayerState state)
    {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);

        mainHandler.removeCallbacks(positionUpdater);
        if (state == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
            positionUpdater.run();
        }
        else if (state != PlayerState.Preparing) {
            stopForeground(true);
        }
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /** The now-playing text; a tap reopens the screen that owns the list, which plays on. */
    private Notification buildNotification()
    {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // A screen names its list "<its class>/playlist_...", and the folder is that first part.
        Intent screen = new Intent();
        screen.setClassName(this, getClass().getPackage().getName() + "." + playlist.folder);
        screen.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
        screen.putExtra("fromNotification", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public PlayerState getPlayerState()
    {
        return playerState;
    }

    public void setResumePending(boolean resumePending)
    {
        this.resumePending = resumePending;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** -1 while no track is prepared. */
    public int getCurrentPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** -1 while no track is prepared or its length is unknown. */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isPlaying()
    {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return playerState == PlayerState.Stopped;
    }

    /** The current track comes over the network rather than from the app's assets or the cache. */
    public boolean isStreaming()
    {
        return currentItem != null && streaming;
    }

    public void seekTo(int position)
    {
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }
}
