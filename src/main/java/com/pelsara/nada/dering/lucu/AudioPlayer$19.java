package com.pelsara.nada.dering.lucu;

import android.widget.Toast;

final class AudioPlayer$19
    implements Runnable
{

    AudioPlayer$19(Audio539588 player)
    {
        owner = player;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The toast duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio539588 owner;
}
