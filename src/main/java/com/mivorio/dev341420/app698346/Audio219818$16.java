package com.mivorio.dev341420.app698346;

/**
 * Listener bound to one AudioItem; track info is handed back to the activity and file names are
 * kept only for two codes.
 */
final class Audio219818$16 implements HtmlTrackInfoTask.TrackListener {
        final /* synthetic */ AudioItem val$ai;
        final /* synthetic */ Audio219818 this$0;

        Audio219818$16(Audio219818 audio219818, AudioItem audioItem) {
            this.this$0 = audio219818;
            this.val$ai = audioItem;
        }

        @Override // com.mivorio.dev341420.app698346.HtmlTrackInfoTask.TrackListener
        public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
            this.this$0.showTrackInfo(this.val$ai, shoutcastInfo);
        }

        @Override // com.mivorio.dev341420.app698346.HtmlTrackInfoTask.TrackListener
        public final void onError(String string, int n) {
            // Only codes -3 and -1 store the file name; any other code leaves the current
            // trackFileName untouched.
            if (n != -3) {
                if (n != -1) return;
            }
            this.this$0.lastBadHtml = string;
        }
    }
