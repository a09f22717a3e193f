package com.mivorio.dev341420.app698346;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports with a long toast that track info could not be fetched.
 */
final class Audio219761$19 implements Runnable {
    final Audio219761 audio;
	
    Audio219761$19(Audio219761 paramAudio) {
        this.audio = paramAudio;
	}

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
