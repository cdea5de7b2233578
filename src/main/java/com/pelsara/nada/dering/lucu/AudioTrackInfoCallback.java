/*
 * Receives track info for an audio item and shows it: closes the modal progress dialog, clears and
 * refills the activity's track-info fields, using blanks when no info arrived, then refreshes the
 * views and shows the track-info dialog.
 */
package com.pelsara.nada.dering.lucu;

final class AudioTrackInfoCallback
implements
	TrackInfoListener
{
	final AudioItem item;
	final Audio539592 audio;
	
	AudioTrackInfoCallback(
		Audio539592 audio,
		AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
    	audio.removeDialog(Audio539592.DIALOG_MODAL_PROGRESS);
    	audio.resetTrackInfo();
    	audio.trackInfoTitle =
    		item.title;
    	// A null result still opens the dialog, with only the title and description filled.
    	if(trackInfo != null) {
    		audio.trackInfoArtist = trackInfo.artist;
    		audio.trackInfoAlbum = trackInfo.album;
    		audio.trackInfoYear = trackInfo.year;
    	}
    	else {
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription =
    		item.description;
    	audio.refreshTrackInfoViews();
    	audio.showingTrackInfo = true;
    	audio.prepareTrackInfoDialog();
    	audio.showDialog(Audio539592.DIALOG_TRACK_INFO);
	}
}
