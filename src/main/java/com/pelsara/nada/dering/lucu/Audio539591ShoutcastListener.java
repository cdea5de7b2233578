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
     * Only codes -3 and -1 keep the html in lastBadHtml. Any other code is ignored.
     */
    @Override
    public void onError(final String html, int code) {
        switch (code) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;
        }
    }

}
