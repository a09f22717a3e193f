/*
 * When run, removes the activity's dialog with id 3 and shows a long toast that the track info
 * could not be got.
 */
package com.mivorio.dev341420.app698346;

import android.widget.Toast;

final class Audio219818_TrackInfoFailure implements Runnable {
    final Audio219818 audio;

    Audio219818_TrackInfoFailure(Audio219818 audio) {
        this.audio = audio;
    }

    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
