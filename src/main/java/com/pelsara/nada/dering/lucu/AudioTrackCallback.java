package com.pelsara.nada.dering.lucu;

// Forwards the result of a lookup for an audio item to the activity
final class AudioTrackCallback
implements
	ShoutcastLookupTask.ResultCallback
{
	final AudioItem item;
	final Audio539592 audio;
	
    AudioTrackCallback(
    	Audio539592 audio,
    	AudioItem audioItem) {
    	this.audio = audio;
    	this.item = audioItem;
    }

	@Override
	public void onResult(
		ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public void onError(
		String url,
		int errorCode) {
		switch(errorCode) {
		// Only these two codes record the URL; others are ignored.
		case ShoutcastLookupTask.ERROR_NO_PAGE:
		case ShoutcastLookupTask.ERROR_MALFORMED_PAGE:
			audio.lastBadUrl = url;
			break;
		}
	}
}
