/*
 * Ends a failed track-info lookup: it closes the progress dialog and shows a long error toast.
 */
package com.pelsara.nada.dering.lucu;

import android.widget.Toast;

final class Audio539591ErrorRunnable implements Runnable {

    final Audio539591 activity;

    Audio539591ErrorRunnable(final Audio539591 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Removed rather than dismissed, so the next lookup builds the dialog afresh.
        activity.removeDialog(Audio539591.DIALOG_GETTING_TRACK_INFO_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
