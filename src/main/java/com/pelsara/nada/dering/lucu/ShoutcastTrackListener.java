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
        // Only codes -3 and -1 keep the url in lastBadHtml; other errors are ignored.
        if (code == -3 || code == -1)
            owner.lastBadHtml = url;
    }

    private final Audio539588 owner;
    private final AudioItem item;
}
