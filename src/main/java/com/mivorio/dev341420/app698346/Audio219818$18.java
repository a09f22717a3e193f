package com.mivorio.dev341420.app698346;

final class Audio219818$18 implements Runnable {
    final /* synthetic */ AudioItem val$ai;
    final /* synthetic */ Audio219818 this$0;

    Audio219818$18(Audio219818 audio219818, AudioItem audioItem) {
        this.this$0 = audio219818;
        this.val$ai = audioItem;
    }

    /**
     * Fallback without metadata: every info field but title and description is empty, then dialog
     * 2 is shown.
     */
    public final void run() {
        this.this$0.removeDialog(3);
        Audio219818.access$5300(this.this$0);
        Audio219818.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$ai.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoGenre = "";
        this.this$0.infoDescription = this.val$ai.description;
        Audio219818.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
