package com.mivorio.dev341420.app698346;

/**
 * Track info callback bound to one audio item; results are forwarded to the activity for that
 * item.
 */
final class Audio219761$16 implements HtmlTrackInfoTask.TrackListener {
    final Audio219761 audio;
    final AudioItem item;
	
    Audio219761$16(Audio219761 paramAudio, AudioItem paramAudioItem) {
        this.audio = paramAudio;
        this.item = paramAudioItem;
	}

    @Override
    public final void onTrackInfo(ShoutcastInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only error codes -1 and -3 keep the message; other codes are ignored and leave
        // errorMessage unchanged.
        if ((paramInt != -3) && (paramInt != -1)) {
            return;
        }
        this.audio.lastBadHtml = paramString;
    }
}
