/*
 * Shows dialog 2 for an item without any lookup result. Artist, album, year and the shoutcast
 * field are left empty, and only the item's title and description are filled in.
 */
package com.pelsara.nada.dering.lucu;

final class TrackInfoReadyRunnable implements Runnable {

	final Audio539589 activity;
	final AudioItem item;
	
	TrackInfoReadyRunnable(Audio539589 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);
		
		Audio539589.resetTrackInfo(activity);

		// The dialog is prepared here before the fields are set, whereas TrackInfoCallback
		// prepares it after refreshing the views.
		Audio539589.prepareTrackInfoDialog(activity);

		activity.trackInfoTitle = item.title;
		
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		Audio539589.refreshTrackInfoViews(activity);
		
		activity.showingTrackInfo = true;
		activity.showDialog(2);                    	
	}
	
}
