package com.pelsara.nada.dering.lucu;

/**
 * One entry of the download cache, keyed in {@link AudioCacheMap} by the track's URI.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED,
        ERROR
    }

    /**
     * True while the downloaded file is kept in the cache.
     */
    public boolean pinned;
    /**
     * The file's name in the cache directory, or "" when none was given yet.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;

    /**
     * A new entry with no file and state NONE.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
