/*
 * A Runnable that closes dialog 3 on the Audio219832 it was given and shows a long toast saying
 * that track info could not be obtained.
 */
package com.mivorio.dev341420.app698346;

import android.widget.Toast;

final class Audio219832_TrackInfoFailure implements Runnable
{
    Audio219832_TrackInfoFailure(Audio219832 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio219832 outer;
}
