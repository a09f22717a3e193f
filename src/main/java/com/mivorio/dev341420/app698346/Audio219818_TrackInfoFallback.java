/*
 * Shows dialog 2 for one item when no tag metadata exists: title and description come from the
 * item and artist, album, year and genre are blank.
 */
package com.mivorio.dev341420.app698346;

final class Audio219818_TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio219818 audio;

    Audio219818_TrackInfoFallback(Audio219818 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback without metadata: every info field but title and description is empty, then dialog
     * 2 is shown.
     */
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopBlinking();
        // The playlist state is saved before the fields change, the reverse of the metadata
        // listener's order.
        this.audio.savePlaylistState();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.startRefreshSpinner();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
