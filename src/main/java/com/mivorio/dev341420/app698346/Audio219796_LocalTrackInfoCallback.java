/*
 * Handles tag metadata for one playlist item. It closes the wait dialog, stops the status blink
 * and copies the item's title and description, plus the tag's artist, album and year, into the
 * screen's fields. It then shows the refresh button, saves the list index and opens the track info
 * dialog, after every field is set.
 */
package com.mivorio.dev341420.app698346;

final class Audio219796_LocalTrackInfoCallback implements MetadataListener {
    final AudioItem item;
    final Audio219796 audio;

    Audio219796_LocalTrackInfoCallback(Audio219796 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            this.audio.removeDialog(Audio219796.ALERT_DIALOG_WAIT);
            this.audio.resetStatusBlink();
            this.audio.trackInfoTitle = this.item.title;
            // With null metadata, artist, album and year become empty strings rather than keeping
            // an earlier track's values.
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
            // Genre is always cleared here, even when metadata is present.
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.showRefreshButton();
            this.audio.showingTrackInfo = true;
            this.audio.saveListIndex();
            this.audio.showDialog(Audio219796.ALERT_DIALOG_TRACK_INFO);
        }
    }
