/*
 * When run, removes the activity's dialog with id ALERT_DIALOG_WAIT and shows a long toast that
 * the track info could not be got.
 */
package com.mivorio.dev341420.app698346;

import android.widget.Toast;

final class Audio219796_TrackInfoFailure implements Runnable {
    final Audio219796 audio;

    Audio219796_TrackInfoFailure(Audio219796 audio) {
        this.audio = audio;
    }

    public final void run() {
        this.audio.removeDialog(Audio219796.ALERT_DIALOG_WAIT);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
