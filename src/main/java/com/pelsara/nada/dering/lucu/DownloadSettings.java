package com.pelsara.nada.dering.lucu;

import android.os.Environment;

/**
 * The download settings. The app has no settings screen, so caching and starting queued downloads
 * are always on.
 */
public final class DownloadSettings
{
    private DownloadSettings()
    {
    }

    public static boolean isEnabled()
    {
        return true;
    }

    public static boolean isAutoDownload()
    {
        return true;
    }

    /**
     * The cache directory lives on external storage, which must be mounted for writing.
     */
    public static boolean isStorageWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
