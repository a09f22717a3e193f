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
        Audio219796.access$5300(this.this$0);
        Audio219796.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$ai.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoGenre = "";
        this.this$0.infoDescription = this.val$ai.description;
        Audio219796.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
