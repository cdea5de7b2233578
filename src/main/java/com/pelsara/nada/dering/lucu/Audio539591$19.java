package com.pelsara.nada.dering.lucu;

import android.widget.Toast;

final class Audio539591$19 implements Runnable {

    final /* synthetic */ Audio539591      this$0;

    Audio539591$19(final Audio539591 audio539591) {
        this.this$0 = audio539591;
    }

    /**
     * Removes dialog 3 and reports the failure with a long toast, without showing dialog 2.
     */
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
