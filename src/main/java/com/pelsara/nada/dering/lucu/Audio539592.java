package com.pelsara.nada.dering.lucu;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The fifth screen: its track list, which its playlist manager loads or expands, and the track
 * info of each track through the context menu. Its helpers AudioTrackCallback,
 * AudioTrackInfoCallback, AudioRefreshTask and ToastErrorTask end the lookup that the progress
 * dialog (3) starts, and fill the fields that the info dialog (2) shows. It has no player.
 */
public class Audio539592 extends AndromoActivity implements
        PlaylistAdapter.PlaylistItemListener,
        PlaylistAdapter.PlaylistActionListener
{
    /**
     * A loaded or expanded list replaces the shown one. With no saved list, the manager is asked
     * to expand one from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Audio539592_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            }
            else {
                Playlist newPlaylist = Audio539592_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    adapter.setPlaylist(playlist);
                }
            }
        }
    }

    static final int    DIALOG_TRACK_INFO = 2;
    static final int    DIALOG_MODAL_PROGRESS = 3;

    private static final String _PLAYLIST_FILENAME = "Audio539592_playlist.json";
    private static final String _SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String _SAVED_TRACK_INFO = "TrackInfo";

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    boolean             showingTrackInfo;
    String              trackInfoTitle;
    String              trackInfoArtist;
    String              trackInfoAlbum;
    String              trackInfoYear;
    String              trackInfoShoutcast;
    String              trackInfoDescription;
    volatile String     lastBadUrl;

    private AudioItem       pendingItem;
    private TrackInfoTask   trackInfoTask;
    private View            trackInfoView;

    private Playlist        playlist;
    private PlaylistAdapter adapter;

    private final Handler mainHandler = new Handler();
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio539592_activity_title);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio539592);
        recyclerView.setAdapter(adapter);

        // Dialog 2 comes back with a recreated screen, so its fields come back too. A lookup in
        // progress does not: dialog 3 then finds nothing to look up.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(_SAVED_SHOWING_TRACK_INFO);
            String[] info = savedInstanceState.getStringArray(_SAVED_TRACK_INFO);
            if (info != null) {
                trackInfoTitle = info[0];
                trackInfoArtist = info[1];
                trackInfoAlbum = info[2];
                trackInfoYear = info[3];
                trackInfoShoutcast = info[4];
                trackInfoDescription = info[5];
            }
        }

        IntentFilter filter = new IntentFilter(Audio539592_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio539592_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio539592_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // The saved list is taken whatever its age; PLAYLIST_NOT_LOADED leads to an expansion.
        startService(Audio539592_PlaylistManager.createLoadIntent(this, _PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        // A running lookup would end in dialogs on this finished screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(_SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        outState.putStringArray(_SAVED_TRACK_INFO, new String[] {
                trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
                trackInfoDescription
        });
    }

    /**
     * An empty list with this screen's name goes to the manager, which expands it from the
     * resource arrays, saves it and answers PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio539592/playlist_981084_616434_539592";
        Audio539592_PlaylistManager.setCurrentPlaylist(expander.build());

        Intent intent = new Intent(Audio539592_PlaylistManager.ACTION_EXPAND, null, this,
                Audio539592_PlaylistManager.class);
        intent.putExtra(Audio539592_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio539592_track_files);
        intent.putExtra(Audio539592_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio539592_track_titles);
        intent.putExtra(Audio539592_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio539592_track_descriptions);
        intent.putExtra(Audio539592_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio539592_track_types);
        intent.putExtra(Audio539592_PlaylistManager.EXTRA_FILENAME, _PLAYLIST_FILENAME);
        intent.putExtra(Audio539592_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /** A tap does nothing: this screen has no player. */
    @Override
    public final void onTrackSelected(int index)
    {
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        AudioItem audioItem = playlist != null ? playlist.getItem(position) : null;
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /** Group 6 is Track info, the item id the track's position (as in the other screens). */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (item.getGroupId() == 6 && audioItem != null) {
            pendingItem = audioItem;
            showDialog(DIALOG_MODAL_PROGRESS);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Both ways of closing it clear showingTrackInfo, so a recreated screen keeps it closed.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
                    .setOnCancelListener(dialog -> showingTrackInfo = false)
                    .create();
        case DIALOG_MODAL_PROGRESS:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling stops the lookup; the dialog is removed, so the next one starts anew.
            pd.setOnCancelListener(dialog -> {
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                }
                pendingItem = null;
                removeDialog(DIALOG_MODAL_PROGRESS);
            });
            return pd;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                    trackInfoShoutcast);
            showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text,
                    trackInfoDescription);
        }
        else if (id == DIALOG_MODAL_PROGRESS) {
            startTrackInfoLookup();
        }
    }

    /** An empty field hides its heading, line and text. */
    private void showTrackInfoField(int headingId, int lineId, int textId, String value)
    {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView tv = (TextView) trackInfoView.findViewById(textId);
        tv.setText(value);
        tv.setVisibility(visibility);
    }

    /**
     * Starts the lookup for pendingItem each time dialog 3 shows. Its outcome and the failures
     * found here end in the helpers, posted so that they run after showDialog returns.
     */
    private void startTrackInfoLookup()
    {
        AudioItem audioItem = pendingItem;
        if (audioItem == null) {
            mainHandler.post(new ToastErrorTask(this));
        }
        else if (audioItem.type.isStream()) {
            // A stream whose status page failed last time is shown without its status.
            if (isNewBadUrl(audioItem.uri)) {
                ShoutcastLookupTask task = new ShoutcastLookupTask(new AudioTrackCallback(this, audioItem));
                trackInfoTask = task;
                task.execute(audioItem.uri);
            }
            else {
                showTrackInfo(audioItem, ShoutcastInfo.empty());
            }
        }
        else if (audioItem.isAsset()) {
            try {
                // Bundled tracks lie in the playlist's folder of the assets.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + audioItem.uri);
                AssetInfoTask task = new AssetInfoTask(new AudioTrackInfoCallback(this, audioItem));
                trackInfoTask = task;
                task.execute(afd);
            }
            catch (IOException e) {
                mainHandler.post(new AudioRefreshTask(this, audioItem));
            }
        }
        else {
            RemoteInfoTask task = new RemoteInfoTask(new AudioTrackInfoCallback(this, audioItem));
            trackInfoTask = task;
            task.execute(audioItem.uri);
        }
    }

    /** False for a null uri and for the stream whose status page failed last (lastBadUrl). */
    private boolean isNewBadUrl(String uri)
    {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /** Shows the track with its stream status, if any; ShoutcastInfo.empty() means none. */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info)
    {
        resetTrackInfo();
        prepareTrackInfoDialog();
        mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                removeDialog(DIALOG_MODAL_PROGRESS);
                setTrackInfo(audioItem, info);
                refreshTrackInfoViews();
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo info)
    {
        trackInfoTitle = audioItem.title;
        trackInfoShoutcast = "";
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getNowPlaying().length() > 0) {
                trackInfoTitle = audioItem.title + separator + separator + info.getNowPlaying();
            }
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /** The lookup has ended. */
    void resetTrackInfo()
    {
        trackInfoTask = null;
    }

    /** Dialog 2 is about to show, so no item waits for a lookup any more. */
    void prepareTrackInfoDialog()
    {
        pendingItem = null;
    }

    /** The trackInfo* fields are new, so dialog 2 shows them from the top. */
    void refreshTrackInfoViews()
    {
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }
}
