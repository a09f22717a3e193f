/*
 * When run, closes one of the activity's managed dialogs and shows a long toast that track info
 * could not be got.
 */
package com.mivorio.dev341420.app698346;

import android.widget.Toast;

final class Audio219761_TrackInfoFailure implements Runnable {
    final Audio219761 audio;
	
    Audio219761_TrackInfoFailure(Audio219761 audio) {
        this.audio = audio;
	}

    @Override
    public final void run() {
        // removeDialog also drops the kept dialog, so the next showDialog builds it afresh.
        this.audio.removeDialog(Audio219761.TRACK_INFO_DIALOG + 1);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
