package com.pelsara.nada.dering.lucu;

// Forwards the result of a lookup for an audio item to the activity
final class AudioTrackCallback
implements
	ShoutcastLookupTask.ResultCallback
{
	final AudioItem item;
	final Audio539592 audio;
	
    AudioTrackCallback(
    	Audio539592 value,
    	AudioItem audioItem) {
    	this.audio = value;
    	this.item = audioItem;
    }

	@Override
	public void onResult(
		ShoutcastInfo shoutcastInfo) {
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public void onError(
		String alternativeUrl,
		int errorCode) {
		switch(errorCode) {
		// Only these two codes record the alternative URL. Any other code is ignored.
		case -3:
		case -1:
			audio.lastBadHtml = alternativeUrl;
			break;
		}
	}
}
