/*
 * Runnable that closes the activity's modal progress dialog and shows a long toast saying the
 * track info could not be fetched.
 */
package com.pelsara.nada.dering.lucu;

import android.widget.Toast;

final class ToastErrorTask
implements
	Runnable
{
	final Audio539592 audio;
	
	ToastErrorTask(
		Audio539592 audio)
	{
    	this.audio = audio;
	}

	@Override
	public void run() {
		this.audio.removeDialog(Audio539592.DIALOG_MODAL_PROGRESS);
		Toast.makeText(
			this.audio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
		.show();
	}
}
