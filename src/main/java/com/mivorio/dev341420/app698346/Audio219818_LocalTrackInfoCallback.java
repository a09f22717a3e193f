/*
 * Handles tag metadata for one item. It closes dialog 3, stops blinking, copies the item's title
 * and description and the tag's artist, album and year into the screen's fields, starts the
 * refresh spinner, saves the playlist state and shows dialog 2.
 */
package com.mivorio.dev341420.app698346;

final class Audio219818_LocalTrackInfoCallback implements MetadataListener {
    final AudioItem item;
    final Audio219818 audio;

    Audio219818_LocalTrackInfoCallback(Audio219818 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            this.audio.removeDialog(3);
            this.audio.stopBlinking();
            this.audio.trackInfoTitle = this.item.title;
            // With null metadata, artist, album and year are set to empty strings, so no earlier
            // track's tags remain.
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
            this.audio.startRefreshSpinner();
            this.audio.showingTrackInfo = true;
            this.audio.savePlaylistState();
            this.audio.showDialog(2);
        }
    }
