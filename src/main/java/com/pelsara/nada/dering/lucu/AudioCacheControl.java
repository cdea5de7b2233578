/*
 * Declares the calls only; AudioService uses isCached and getPath to choose between playing a
 * track's cached file and streaming its URI.
 */
package com.pelsara.nada.dering.lucu;

import android.app.PendingIntent;

/**
 * The cache calls that AudioCacheService offers its bound clients. URIs are the cache keys.
 */
public interface AudioCacheControl
{
    void switchFile(String fileName);

    void mergeFile(String fileName);

    void setStatus(String fromUri, CacheItem.CacheState state);

    void setProgress(String fromUri, int roundedProgress);

    void setDownloaded(String fromUri, boolean isDownloaded);

    CacheItem getItem(String fromUri);

    boolean isKnown(String fromUri);

    boolean isCached(String fromUri);

    /**
     * AudioService passes this result straight to MediaPlayer.setDataSource, and only after
     * isCached returned true.
     */
    String getPath(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay,
                     PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);
}
