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
        // The progress dialog is removed and a long toast is shown instead of the track info dialog.
        owner.removeDialog(Audio198537.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
