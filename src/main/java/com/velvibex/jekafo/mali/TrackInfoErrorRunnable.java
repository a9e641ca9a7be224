package com.velvibex.jekafo.mali;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio198537 owner;

    TrackInfoErrorRunnable( Audio198537 audio )
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed and a long toast is shown instead of the track info dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
