package com.pelsara.nada.dering.lucu;

/**
 * Receives the result of loading the track info of an audio item.
 */
final class Audio539591$16 implements ShoutcastLookupTask.ResultCallback {

    final /* synthetic */ Audio539591      this$0;
    final /* synthetic */ AudioItem task;

    Audio539591$16(final Audio539591 audio539591, final AudioItem task) {
        this.this$0 = audio539591;
        this.task = task;
    }

    @Override
    public void onResult(final ShoutcastInfo playlistItem) {
        this.this$0.showTrackInfo(this.task, playlistItem);
    }

    /**
     * Only categories -3 and -1 keep the html in lastBadHtml. Any other category is ignored.
     */
    @Override
    public void onError(final String html, int Category) {
        switch (Category) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                break;
        }
    }

}
