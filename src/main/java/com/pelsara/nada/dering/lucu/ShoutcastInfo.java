package com.pelsara.nada.dering.lucu;

/**
 * A live stream's status, as its server's 7.html page gives it. {@link #empty()} stands for "no
 * status" and is compared by reference.
 */
public class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream has a source (online). */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String nowPlaying;

    /** The fields in the order of the 7.html line. */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String nowPlaying)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.nowPlaying = nowPlaying;
    }

    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /** The song title now playing; never null. */
    public String getNowPlaying()
    {
        return nowPlaying;
    }
}
