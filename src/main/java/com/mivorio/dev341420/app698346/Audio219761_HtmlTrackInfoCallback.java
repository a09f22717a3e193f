package com.mivorio.dev341420.app698346;

/**
 * Track info callback bound to one audio item; results are forwarded to the activity for that
 * item.
 */
final class Audio219761_HtmlTrackInfoCallback implements HtmlTrackInfoTask.TrackListener {
    final Audio219761 audio;
    final AudioItem item;
	
    Audio219761_HtmlTrackInfoCallback(Audio219761 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
	}

    @Override
    public final void onTrackInfo(ShoutcastInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -1 and -3 keep the URL; other codes are ignored and leave
        // lastBadHtml unchanged.
        if ((code != HtmlTrackInfoTask.ERROR_NO_STATUS_PAGE) && (code != HtmlTrackInfoTask.ERROR_CONNECTION)) {
            return;
        }
        this.audio.lastBadHtml = url;
    }
}
