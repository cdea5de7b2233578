package com.pelsara.nada.dering.lucu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded to PATH in the index file AUDIO_CACHE_FILENAME, which is not
 * the service's current one, and saves that file. It uses the map registered under the name, else
 * the file, else a new map. It broadcasts SAVED or ERROR with the request's extras (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT...). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(
                "com.pelsara.nada.dering.lucu.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.KEY");
        String result;
        try
        {
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if (map == null)
            {
                try
                {
                    map = AudioCacheLoader.readMap(this, fileName);
                }
                catch (FileNotFoundException ex)
                {
                    map = new AudioCacheMap(null);
                }
            }
            map.setDownloaded(key, true);
            map.setPath(key, intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.PATH"));
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeMap(this, fileName, map);
            result = "SAVED";
        }
        catch (IOException ex)
        {
            result = "ERROR";
        }
        Intent outIntent = new Intent(
                "com.pelsara.nada.dering.lucu.AudioCacheUpdater.broadcast." + result);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }
}
