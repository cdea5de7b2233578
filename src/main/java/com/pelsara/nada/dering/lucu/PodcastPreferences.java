package com.pelsara.nada.dering.lucu;

import android.content.Context;

/** The player settings the screens read when they start. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
