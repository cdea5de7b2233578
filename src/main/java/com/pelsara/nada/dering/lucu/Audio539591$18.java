package com.pelsara.nada.dering.lucu;

final class Audio539591$18 implements Runnable {

    final /* synthetic */ Audio539591      this$0;
    final /* synthetic */ AudioItem task;

    Audio539591$18(final Audio539591 audio539591, final AudioItem task) {
        this.this$0 = audio539591;
        this.task = task;
    }

    /**
     * Shows dialog 2 with only the title and description. Here prepareTrackInfoDialog runs before
     * the fields are filled, unlike Audio539591$17.
     */
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Audio539591.resetTrackInfo(this.this$0);
        Audio539591.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.task.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.task.description;
        Audio539591.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }

}
