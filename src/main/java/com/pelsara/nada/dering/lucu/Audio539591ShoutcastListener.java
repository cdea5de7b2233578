package com.pelsara.nada.dering.lucu;

/**
 * Receives the result of loading the track info of an audio item.
 */
final class Audio539591ShoutcastListener implements ShoutcastLookupTask.ResultCallback {

    final Audio539591 activity;
    final AudioItem item;

    Audio539591ShoutcastListener(final Audio539591 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onResult(final ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    /**
     * Only a missing or malformed status page keeps the url in lastBadUrl. Any other code is
     * ignored.
     */
    @Override
    public void onError(final String url, int code) {
        switch (code) {
            case ShoutcastLookupTask.ERROR_NO_PAGE:
            case ShoutcastLookupTask.ERROR_MALFORMED_PAGE:
                activity.lastBadUrl = url;
                break;
        }
    }

}
