/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.pelsara.nada.dering.lucu;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio539589 activity;
	
	TrackInfoErrorRunnable(Audio539589 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);              
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();                    	
	}
	
}
