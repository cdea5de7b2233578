/*
 * Ends a track info lookup on an Audio539591 screen by swapping the progress dialog for the info
 * dialog, filled from the audio item alone.
 */
package com.pelsara.nada.dering.lucu;

final class Audio539591FallbackRunnable implements Runnable {

    final Audio539591 activity;
    final AudioItem item;

    Audio539591FallbackRunnable(final Audio539591 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the title and description. Here prepareTrackInfoDialog runs before
     * the fields are filled, unlike Audio539591TrackInfoListener.
     */
    @Override
    public void run() {
        // Removing the progress dialog, rather than dismissing it, drops it from the activity's
        // dialog cache, so the next lookup builds it anew.
        activity.removeDialog(Audio539591.DIALOG_GETTING_TRACK_INFO_ID);
        Audio539591.resetTrackInfo(activity);
        Audio539591.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        // Blanked so no tags or stream status from an earlier track remain.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio539591.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio539591.DIALOG_TRACK_INFO_ID);
    }

}
