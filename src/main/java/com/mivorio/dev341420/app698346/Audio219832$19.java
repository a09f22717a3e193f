package com.mivorio.dev341420.app698346;

import android.widget.Toast;

final class Audio219832$19 implements Runnable
{
    /**
     * Closes dialog 3 and reports that track info could not be fetched.
     */
    Audio219832$19(Audio219832 audio219832)
    {
        outer = audio219832;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio219832 outer;
}
