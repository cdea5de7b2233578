package com.pelsara.nada.dering.lucu;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerMap) to that file in the
 * app's files and broadcasts SAVED or ERROR with the request's extras. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FILENAME");
        String result;
        try
        {
            writeMap(this, fileName, AudioCacheService.findMap(fileName));
            result = "SAVED";
        }
        catch (IOException ex)
        {
            result = "ERROR";
        }
        Intent outIntent = new Intent("com.pelsara.nada.dering.lucu.AudioCacheSaver.broadcast." + result);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true).setShowWhen(false)
                .build();
    }

    /**
     * Writes the entry count, then per entry the key, file name, downloaded flag and state name.
     */
    static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, MODE_PRIVATE)));
        try
        {
            // A copy, so entries added meanwhile do not change the count.
            ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(map.items.entrySet());
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries)
            {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.pinned);
                out.writeUTF(item.state.name());
            }
        }
        finally
        {
            out.close();
        }
    }
}
