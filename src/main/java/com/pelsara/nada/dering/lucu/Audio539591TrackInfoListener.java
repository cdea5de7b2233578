/*
 * Ends a tag lookup for one audio item: it closes the progress dialog, fills the activity's
 * track-info fields from the item and the tags, then opens the info dialog.
 */
package com.pelsara.nada.dering.lucu;

final class Audio539591TrackInfoListener implements TrackInfoListener {

    final Audio539591 activity;
    final AudioItem item;

    Audio539591TrackInfoListener(final Audio539591 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(Audio539591.DIALOG_GETTING_TRACK_INFO_ID);
        Audio539591.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // A null result means no tags were read; blanks keep the three fields non-null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // A tag lookup carries no stream status, so that field is blanked.
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;
        Audio539591.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio539591.prepareTrackInfoDialog(activity);
        activity.showDialog(Audio539591.DIALOG_TRACK_INFO_ID);
    }

}
