/*
 * When run, removes the owner's dialog 3 and shows a long toast saying the track info could not be
 * got.
 */
package com.pelsara.nada.dering.lucu;

import android.widget.Toast;

final class ClearTrackInfoRunnable
    implements Runnable
{

    ClearTrackInfoRunnable(Audio539588 player)
    {
        owner = player;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio539588 owner;
}
