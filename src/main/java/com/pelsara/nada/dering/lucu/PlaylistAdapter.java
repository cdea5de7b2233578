package com.pelsara.nada.dering.lucu;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: each shows the track title and marks the current track. A tap
 * goes to the item listener; a long press opens the screen's context menu, which the action
 * listener fills and whose choices come back through the activity's onContextItemSelected.
 * <p>
 * While its list is on screen the adapter is bound to AudioCacheService: each row shows its
 * track's cache state, and the context menu gets the cache actions (groups 11 to 19, which the four
 * player screens handle) that apply to that state. Audio539592 has no player and gets none.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface PlaylistItemListener
    {
        void onTrackSelected(int index);
    }

    public interface PlaylistActionListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final View currentMark;
        final TextView cacheState;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            currentMark = row.findViewById(R.id.row_current_mark);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
        }
    }

    private final Context context;
    private final PlaylistItemListener itemListener;
    private final PlaylistActionListener actionListener;
    private final int rowLayoutRes;
    private Playlist playlist;
    private AudioCacheService cacheService;
    private boolean watchingCache;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((AudioCacheBinder) service).serviceReference.get();
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    /** Any change in the cache redraws the rows. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            notifyDataSetChanged();
        }
    };

    /** Binds the cache while the list is attached to its window, so no binding outlives it. */
    private final View.OnAttachStateChangeListener cacheWatcher = new View.OnAttachStateChangeListener()
    {
        @Override
        public void onViewAttachedToWindow(View v)
        {
            if (!watchingCache) {
                watchingCache = true;
                context.bindService(new Intent(context, AudioCacheService.class), cacheConnection,
                        Context.BIND_AUTO_CREATE);
                IntentFilter filter = new IntentFilter(
                        "com.pelsara.nada.dering.lucu.AudioCache.broadcast.STATUS_CHANGE");
                filter.addAction("com.pelsara.nada.dering.lucu.AudioCache.broadcast.LOADED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v)
        {
            if (watchingCache) {
                watchingCache = false;
                LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
                context.unbindService(cacheConnection);
                cacheService = null;
            }
        }
    };

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
            PlaylistActionListener actionListener, Playlist playlist, int rowLayoutRes)
    {
        this.context = context;
        this.itemListener = itemListener;
        this.actionListener = actionListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        recyclerView.addOnAttachStateChangeListener(cacheWatcher);
        if (ViewCompat.isAttachedToWindow(recyclerView)) {
            cacheWatcher.onViewAttachedToWindow(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        recyclerView.removeOnAttachStateChangeListener(cacheWatcher);
        cacheWatcher.onViewDetachedFromWindow(recyclerView);
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        final RowHolder holder = new RowHolder(row);
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                itemListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info)
            {
                int position = holder.getAdapterPosition();
                actionListener.onCreateTrackContextMenu(menu, position);
                if (!(actionListener instanceof Audio539592)) {
                    addCacheActions(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        holder.currentMark.setVisibility(
                playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
        CacheItem.CacheState state = (cacheService != null && item != null)
                ? cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
        if (state == CacheItem.CacheState.NONE) {
            holder.cacheState.setVisibility(View.GONE);
        }
        else {
            holder.cacheState.setText(
                    context.getResources().getStringArray(R.array.cache_state_labels)[state.ordinal()]);
            holder.cacheState.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The cache actions for a downloadable track (cacheable, not a stream), as group = action and
     * item id = position: cancel while queued or downloading; pause or resume, stop and restart
     * while it plays or is paused; otherwise play a cached track or download one that is not
     * cached; delete whenever its file is in the cache.
     */
    private void addCacheActions(ContextMenu menu, int position)
    {
        AudioItem item = getItem(position);
        if (item == null || !item.isCacheable() || item.type.isStream()) {
            return;
        }
        CacheItem cacheItem = (cacheService != null) ? cacheService.getItem(item.uri) : CacheItem.empty();
        switch (cacheItem.state) {
        case QUEUED:
        case DOWNLOADING:
            menu.add(13, position, 0, R.string.cache_action_cancel);
            break;
        case PLAYING:
        case STREAMING:
            menu.add(16, position, 0, R.string.cache_action_pause);
            menu.add(17, position, 0, R.string.cache_action_stop);
            menu.add(18, position, 0, R.string.cache_action_restart);
            break;
        case PAUSED:
            menu.add(15, position, 0, R.string.cache_action_resume);
            menu.add(17, position, 0, R.string.cache_action_stop);
            menu.add(18, position, 0, R.string.cache_action_restart);
            break;
        default:
            if (cacheItem.pinned) {
                menu.add(14, position, 0, R.string.cache_action_play);
            }
            else {
                menu.add(11, position, 0, R.string.cache_action_download_play);
                menu.add(12, position, 0, R.string.cache_action_download);
            }
            break;
        }
        if (cacheItem.pinned) {
            menu.add(19, position, 0, R.string.cache_action_delete);
        }
    }
}
