/*
 * Shows track info for one item without tag metadata. It closes the wait dialog, stops the blink,
 * saves the list index, takes title and description from the item, blanks the other fields and
 * opens the track info dialog.
 */
package com.mivorio.dev341420.app698346;

final class Audio219796_TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio219796 audio;

    Audio219796_TrackInfoFallback(Audio219796 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback without metadata: every info field but title and description is empty, then dialog
     * 2 is shown.
     */
    public final void run() {
        this.audio.removeDialog(Audio219796.ALERT_DIALOG_WAIT);
        this.audio.resetStatusBlink();
        // The index is saved before the fields change, the reverse of the metadata listener's
        // order.
        this.audio.saveListIndex();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showRefreshButton();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio219796.ALERT_DIALOG_TRACK_INFO);
    }
}
