package com.mivorio.dev341420.app698346;

/**
 * Listener bound to one AudioItem; track info is handed back to the activity and failed URLs are
 * kept only for two codes.
 */
final class Audio219818_HtmlTrackInfoCallback implements HtmlTrackInfoTask.TrackListener {
        final AudioItem item;
        final Audio219818 audio;

        Audio219818_HtmlTrackInfoCallback(Audio219818 audio, AudioItem item) {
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
            // lastBadHtml untouched.
            if (code != HtmlTrackInfoTask.ERROR_NO_STATUS_PAGE) {
                if (code != HtmlTrackInfoTask.ERROR_CONNECTION) return;
            }
            this.audio.lastBadHtml = url;
        }
    }
