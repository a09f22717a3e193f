package com.mivorio.dev341420.app698346;

final class Audio219796$18 implements Runnable {
    final /* synthetic */ AudioItem val$ai;
    final /* synthetic */ Audio219796 this$0;

    Audio219796$18(Audio219796 audio219796, AudioItem audioItem) {
        this.this$0 = audio219796;
        this.val$ai = audioItem;
    }

    /**
     * Fallback without metadata: every info field but title and description is empty, then dialog
     * 2 is shown.
     */
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetStatusBlink();
        this.this$0.saveListIndex();
        this.this$0.trackInfoTitle = this.val$ai.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$ai.description;
        this.this$0.showRefreshButton();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
