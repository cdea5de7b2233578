/*
 * Fills the activity's track-info fields for one item from a lookup result. It then refreshes the
 * views and shows dialog 2. If the result is null, artist, album and year stay empty, and the
 * title and description always come from the item.
 */
package com.pelsara.nada.dering.lucu;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio539589 activity;
	final AudioItem item;
	
	TrackInfoCallback(Audio539589 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog drops dialog 3 entirely, so a later showDialog(3) creates it anew.
        activity.removeDialog(3);
        
        Audio539589.resetTrackInfo(activity);

        activity.trackInfoTitle = item.title;
        
        if (trackInfo != null) {
	        activity.trackInfoArtist = trackInfo.artist;
	        activity.trackInfoAlbum = trackInfo.album;
	        activity.trackInfoYear = trackInfo.year;
        }
        else {
        	// Field held empty.
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }

        // Field held empty. 
        activity.trackInfoShoutcast = "";
        
        activity.trackInfoDescription = item.description;

        Audio539589.refreshTrackInfoViews(activity);
        
        // The flag is set before the dialog is prepared and shown.
        activity.showingTrackInfo = true;
        Audio539589.prepareTrackInfoDialog(activity);
        activity.showDialog(2);                    	
	}
}
