package com.pelsara.nada.dering.lucu;

final class Audio539591$17 implements TrackInfoListener {

    final /* synthetic */ Audio539591      this$0;
    final /* synthetic */ AudioItem task;

    Audio539591$17(final Audio539591 audio539591, final AudioItem task) {
        this.this$0 = audio539591;
        this.task = task;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo blanks artist, album and
     * year, so no values from an earlier track remain. Fields are filled before the views update,
     * and the dialog is prepared after that.
     */
    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio539591.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.task.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        this.this$0.trackInfoShoutcast = "";

        this.this$0.trackInfoDescription = this.task.description;
        Audio539591.refreshTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio539591.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }

}
