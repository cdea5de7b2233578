/*
 * Fills the owner's track-info fields from the audio item alone, using its title and description
 * and leaving every other field blank. It then refreshes the views, marks the info as showing, and
 * shows dialog 2 after removing dialog 3.
 */
package com.pelsara.nada.dering.lucu;

final class TrackInfoFallbackRunnable
    implements Runnable
{

    TrackInfoFallbackRunnable(Audio539588 player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio539588.resetTrackInfo(owner);
        Audio539588.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio539588.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio539588 owner;
    private final AudioItem item;
}
