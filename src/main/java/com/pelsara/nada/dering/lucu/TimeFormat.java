/*
 * Turns milliseconds into whole minutes and zero-padded seconds: 65000 ms is 65 s, shown as
 * "1:05".
 */
package com.pelsara.nada.dering.lucu;

import java.util.Locale;

/** Playback times as "m:ss". */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    public static String format(int ms)
    {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
