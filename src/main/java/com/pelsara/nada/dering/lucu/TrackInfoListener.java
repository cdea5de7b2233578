package com.pelsara.nada.dering.lucu;

/** Receives the tags of a track on the main thread; null means the track has none. */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
