package com.pelsara.nada.dering.lucu;

/**
 * Hands a ShoutcastLookupTask result for one item to the activity. Errors never open a dialog
 * here.
 */
final class TrackLoadCallback implements ShoutcastLookupTask.ResultCallback {

	final Audio539589 activity;
	final AudioItem item;
	
	TrackLoadCallback(Audio539589 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfoDialog(item, shoutcastInfo);
	}

	@Override
	public final void onError(String msg, int requestStatus) {
		// Keep the failed response text for these statuses only.
		switch (requestStatus) {			
			case -3: {	
				activity.lastBadHtml = msg;
				break;
			}
			
			case -1: {
				activity.lastBadHtml = msg;
				break;
			}
		}
	}
}
