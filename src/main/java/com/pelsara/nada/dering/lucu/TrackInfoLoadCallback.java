/*
 * Receives track info for one item and fills the owner's track-info fields. The title and
 * description always come from the item; artist, album and year come from the result, or are blank
 * when it is null; the Shoutcast field is cleared. It then refreshes the views and shows dialog 2
 * after removing dialog 3.
 */
package com.pelsara.nada.dering.lucu;

final class TrackInfoLoadCallback
    implements TrackInfoListener
{

    TrackInfoLoadCallback(Audio539588 player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio539588.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio539588.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio539588.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    private final Audio539588 owner;
    private final AudioItem item;
}
