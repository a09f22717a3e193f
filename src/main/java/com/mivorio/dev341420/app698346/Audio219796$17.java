package com.mivorio.dev341420.app698346;

final class Audio219796$17 implements MetadataListener {
    final /* synthetic */ AudioItem val$ai;
    final /* synthetic */ Audio219796 this$0;

    Audio219796$17(Audio219796 audio219796, AudioItem audioItem) {
        this.this$0 = audio219796;
        this.val$ai = audioItem;
    }

        @Override // com.mivorio.dev341420.app698346.MetadataListener
        public final void onMetadata(TrackMetadata metadata) {
            this.this$0.removeDialog(3);
            this.this$0.resetStatusBlink();
            this.this$0.trackInfoTitle = this.val$ai.title;
            if (metadata != null) {
                this.this$0.trackInfoArtist = metadata.artist;
                this.this$0.trackInfoAlbum = metadata.album;
                this.this$0.trackInfoYear = metadata.year;
            }
            else {
                this.this$0.trackInfoArtist = "";
                this.this$0.trackInfoAlbum = "";
                this.this$0.trackInfoYear = "";
            }
            // Genre is always cleared here, even when metadata is present.
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$ai.description;
            this.this$0.showRefreshButton();
            this.this$0.showingTrackInfo = true;
            this.this$0.saveListIndex();
            this.this$0.showDialog(2);
        }
    }
