package com.pelsara.nada.dering.lucu;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base type of the track-info lookups. The screens hold it raw and only cancel it; a cancelled
 * task reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
    /**
     * Reads artist, album and year from a retriever, then releases it. Gives null when the track
     * has none of the three, or when the read fails (also when no data source could be set).
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        try {
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(artist, album, year);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
