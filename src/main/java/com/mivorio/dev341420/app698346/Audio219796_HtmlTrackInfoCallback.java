package com.mivorio.dev341420.app698346;

/**
 * Listener bound to one AudioItem; track info is handed back to the activity and failed URLs are
 * kept only for two codes.
 */
final class Audio219796_HtmlTrackInfoCallback implements HtmlTrackInfoTask.TrackListener {
        final AudioItem item;
        final Audio219796 audio;

        Audio219796_HtmlTrackInfoCallback(Audio219796 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(ShoutcastInfo info) {
            this.audio.showTrackInfo(this.item, info);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 store the URL; any other code leaves the current
            // lastHtml untouched.
            if (code != HtmlTrackInfoTask.ERROR_NO_STATUS_PAGE) {
                if (code != HtmlTrackInfoTask.ERROR_CONNECTION) return;
            }
            this.audio.lastHtml = url;
        }
    }
