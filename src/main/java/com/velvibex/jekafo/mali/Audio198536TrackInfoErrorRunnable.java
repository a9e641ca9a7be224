package com.velvibex.jekafo.mali;

import android.widget.Toast;

// Referenced classes of package com.velvibex.jekafo.mali:
//            Audio198536

final class Audio198536TrackInfoErrorRunnable
    implements Runnable
{

    final Audio198536 owner;

    Audio198536TrackInfoErrorRunnable(Audio198536 audio198536)
    {
        owner = audio198536;
    }

    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG, and dialog 3 is removed first so the message is
        // not hidden behind it.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
