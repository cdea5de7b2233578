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
	public final void onError(String url, int code) {
		// Keep the failed stream URL for these codes only.
		switch (code) {			
			case ShoutcastLookupTask.ERROR_NO_PAGE: {	
				activity.lastBadUrl = url;
				break;
			}
			
			case ShoutcastLookupTask.ERROR_MALFORMED_PAGE: {
				activity.lastBadUrl = url;
				break;
			}
		}
	}
}
