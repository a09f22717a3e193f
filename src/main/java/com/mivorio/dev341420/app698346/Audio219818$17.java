package com.mivorio.dev341420.app698346;

final class Audio219818$17 implements MetadataListener {
    final /* synthetic */ AudioItem val$ai;
    final /* synthetic */ Audio219818 this$0;

    Audio219818$17(Audio219818 audio219818, AudioItem audioItem) {
        this.this$0 = audio219818;
        this.val$ai = audioItem;
    }

        @Override // com.mivorio.dev341420.app698346.MetadataListener
        public final void onMetadata(TrackMetadata metadata) {
            this.this$0.removeDialog(3);
            Audio219818.access$5300(this.this$0);
            this.this$0.infoTitle = this.val$ai.title;
            if (metadata != null) {
                this.this$0.infoArtist = metadata.artist;
                this.this$0.infoAlbum = metadata.album;
                this.this$0.infoYear = metadata.year;
            }
            else {
                this.this$0.infoArtist = "";
                this.this$0.infoAlbum = "";
                this.this$0.infoYear = "";
            }
            // Genre is always cleared here, even when metadata is present.
            this.this$0.infoGenre = "";
            this.this$0.infoDescription = this.val$ai.description;
            Audio219818.access$5100(this.this$0);
            this.this$0.showingTrackInfo = true;
            Audio219818.access$5500(this.this$0);
            this.this$0.showDialog(2);
        }
    }
