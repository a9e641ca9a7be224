package com.velvibex.jekafo.mali;

import android.widget.Toast;

final class Audio198536TrackInfoErrorRunnable
    implements Runnable
{

    final Audio198536 owner;

    Audio198536TrackInfoErrorRunnable(Audio198536 owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        owner.removeDialog(Audio198536.PROGRESS_DIALOG);
        // The progress dialog is removed first so the message is not hidden behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
