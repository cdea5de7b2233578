package com.pelsara.nada.dering.lucu;

final class AudioRefreshTask
implements
	Runnable
{
	final Audio539592 audio;
	final AudioItem item;
	
	AudioRefreshTask(
		Audio539592 audio,
		AudioItem audioItem)
	{
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public void run() {
		// This fills the same fields as AudioTrackInfoCallback but with no lookup data, and calls
		// prepareTrackInfoDialog before setting them.
		audio.removeDialog(Audio539592.DIALOG_MODAL_PROGRESS);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
    	audio.trackInfoTitle =
    		item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription =
    		item.description;
    	audio.refreshTrackInfoViews();
    	audio.showingTrackInfo = true;
		audio.showDialog(Audio539592.DIALOG_TRACK_INFO);
	}
}
