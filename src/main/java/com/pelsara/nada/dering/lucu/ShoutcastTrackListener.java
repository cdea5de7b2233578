package com.pelsara.nada.dering.lucu;

final class ShoutcastTrackListener
    implements ShoutcastLookupTask.ResultCallback
{

    ShoutcastTrackListener(Audio539588 player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only a missing or malformed status page keeps the url in lastBadUrl; other errors are
        // ignored.
        if (code == ShoutcastLookupTask.ERROR_NO_PAGE
                || code == ShoutcastLookupTask.ERROR_MALFORMED_PAGE)
            owner.lastBadUrl = url;
    }

    private final Audio539588 owner;
    private final AudioItem item;
}
