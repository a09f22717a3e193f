/*
 * Receives the metadata lookup result for one item, fills the Audio219761 track-info fields from
 * the item and the metadata, then saves playback state and shows the track-info dialog.
 */
package com.mivorio.dev341420.app698346;

final class Audio219761_LocalTrackInfoCallback implements MetadataListener {
    final Audio219761 audio;
    final AudioItem item;
	
    Audio219761_LocalTrackInfoCallback(Audio219761 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
	}

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.removeDialog(Audio219761.TRACK_INFO_DIALOG + 1);
        this.audio.resetTitleBlink();
        this.audio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so the dialog shows only the item's title
        // and description.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateRefreshItem();
        this.audio.showingTrackInfo = true;
        // The state is saved only after showingTrackInfo becomes true and before the dialog is
        // shown.
        this.audio.savePlaybackState();
        this.audio.showDialog(Audio219761.TRACK_INFO_DIALOG);
    }
}
