package com.pelsara.nada.dering.lucu;

import android.net.Uri;
import android.os.Environment;

import com.pelsara.nada.dering.lucu.CacheItem.CacheState;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one index file, keyed by the track's URI string. Downloaded files live in
 * {@link #getDirectory()}; an entry keeps only the file's name there. AudioCacheLoader and
 * AudioCacheSaver read and write {@link #items}.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onFileDeleted(String fromUri, String filePath, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheListener statusListener;
    public DeleteListener deleteListener;
    /**
     * The entries; concurrent, because the saver reads them on its own thread.
     */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    /**
     * The progress last set for each key. It is kept in memory only.
     */
    private final Map<String, Integer> progress = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry for the key, created when missing.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies every entry of the other map into this one; on the same key the other map's entry
     * wins.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            CacheItem from = entry.getValue();
            CacheItem to = item(entry.getKey());
            to.pinned = from.pinned;
            to.fileName = from.fileName;
            to.state = from.state;
        }
        progress.putAll(other.progress);
    }

    /**
     * Tells the status listener when the state changes.
     */
    public void setState(String key, CacheState state)
    {
        CacheItem item = item(key);
        if (item.state != state)
        {
            item.state = state;
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public CacheState getState(String key)
    {
        return getItem(key).state;
    }

    public void setProgress(String key, int value)
    {
        progress.put(key, value);
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        item(key).pinned = downloaded;
    }

    /**
     * The entry for the key, or an empty one when the key is unknown.
     */
    public CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String key)
    {
        return items.containsKey(key);
    }

    /**
     * True when the entry is marked downloaded and names a file.
     */
    public boolean hasCachedFile(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    /**
     * The full path of the entry's file, or "" when it has none.
     */
    public String getPath(String key)
    {
        CacheItem item = items.get(key);
        if (item == null || item.fileName.length() == 0)
        {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Keeps the path's file name, which is taken to be in the cache directory.
     */
    public void setPath(String key, String path)
    {
        item(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory for the URI: its last segment, made safe for a file name, after
     * a hash of the whole URI so two URIs with the same last segment do not share a file.
     */
    public String generatePath(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null)
        {
            name = "audio";
        }
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.pelsara.nada.dering.lucu/files/AudioCache").getPath();
    }
}
