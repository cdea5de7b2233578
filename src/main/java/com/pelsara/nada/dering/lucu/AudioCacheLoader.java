/*
 * Loads a saved cache index on a worker thread and hands the outcome on twice: the map goes to
 * AudioCacheService's registry, and the result goes out as a local broadcast whose action ends in
 * the result word.
 */
package com.pelsara.nada.dering.lucu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME (in the app's files) into a new map and registers it under that
 * name before it broadcasts LOADED; otherwise FILE_NOT_FOUND or ERROR. Every broadcast carries
 * the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.pelsara.nada.dering.lucu.extra.FILENAME");
        String result;
        try
        {
            // registerMap runs only when readMap returns, so a failed read registers nothing.
            AudioCacheService.registerMap(fileName, readMap(this, fileName));
            result = "LOADED";
        }
        catch (FileNotFoundException ex)
        {
            // Caught before IOException, its superclass, so a missing file is told apart from
            // other read failures.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException ex)
        {
            result = "ERROR";
        }
        Intent outIntent = new Intent("com.pelsara.nada.dering.lucu.AudioCacheLoader.broadcast." + result);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver match the reply to its FILENAME.
        outIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(outIntent);
    }

    /**
     * Reads the format AudioCacheSaver.writeMap writes.
     */
    static AudioCacheMap readMap(Context context, String fileName) throws IOException
    {
        DataInputStream in = new DataInputStream(
                new BufferedInputStream(context.openFileInput(fileName)));
        try
        {
            AudioCacheMap map = new AudioCacheMap(null);
            // A count prefix drives the loop; zero or a negative count yields an empty map.
            for (int n = in.readInt(); n > 0; --n)
            {
                String key = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.fileName = in.readUTF();
                item.pinned = in.readBoolean();
                // Fields come in writeMap's order (key, file name, flag, state name), and valueOf
                // needs an exact enum name.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                map.items.put(key, item);
            }
            return map;
        }
        finally
        {
            // Closing the outer stream closes the file beneath it, on success or failure.
            in.close();
        }
    }
}
