package com.pelsara.nada.dering.lucu;

final class AudioPlayer$18
    implements Runnable
{

    AudioPlayer$18(AudioPlayer player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        AudioPlayer.finishTrackInfoSearch(owner);
        AudioPlayer.updateSearchStatus(owner);
        // Only title and description come from the item. The other fields are blanked so earlier
        // values do not show.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        AudioPlayer.prepareTrackInfo(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final AudioPlayer owner;
    private final AudioItem item;
}
