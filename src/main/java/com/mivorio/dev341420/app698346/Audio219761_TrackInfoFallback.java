package com.mivorio.dev341420.app698346;

/**
 * Fallback used when no metadata is available: shows dialog 2 with only the item's title and
 * subtitle.
 */
final class Audio219761_TrackInfoFallback implements Runnable {
    final Audio219761 audio;
    final AudioItem item;
	
    Audio219761_TrackInfoFallback(Audio219761 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
	}

    @Override
    public final void run() {
        this.audio.removeDialog(Audio219761.TRACK_INFO_DIALOG + 1);
        this.audio.resetTitleBlink();
        // Unlike the metadata path, the state is saved before the fields change; it holds the list
        // position and player state, which these fields do not touch.
        this.audio.savePlaybackState();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateRefreshItem();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio219761.TRACK_INFO_DIALOG);
    }
}
