package com.mivorio.dev341420.app698346;

import android.widget.Toast;

final class Audio219796$19 implements Runnable {
    final /* synthetic */ Audio219796 this$0;

    Audio219796$19(Audio219796 audio219796) {
        this.this$0 = audio219796;
    }

    /**
     * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
     */
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
