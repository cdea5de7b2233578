package com.pelsara.nada.dering.lucu;

/** The tags of a track file. Any of them may be null when the file lacks it. */
public class TrackInfo
{
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
