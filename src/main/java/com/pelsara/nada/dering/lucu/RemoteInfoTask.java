package com.pelsara.nada.dering.lucu;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track from its URL. */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The two-argument form also takes http URLs; the one-argument form only local paths.
            retriever.setDataSource(params[0], new HashMap<String, String>());
        }
        catch (RuntimeException e) {
            // An unreachable track has no tags: readTags gives null and still releases the retriever.
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        listener.onTrackInfo(trackInfo);
    }
}
