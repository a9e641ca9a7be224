package com.velvibex.jekafo.mali;

// Referenced classes of package com.velvibex.jekafo.mali:
//            Audio198536, AudioItem

final class Audio198536ResetTrackInfoRunnable
    implements Runnable
{

    final AudioItem audioItem;
    final Audio198536 owner;

    Audio198536ResetTrackInfoRunnable(Audio198536 audio198536, AudioItem audioitem)
    {
        owner = audio198536;
        audioItem = audioitem;
    }

    /**
     * Same steps as the callback with no result: the fields are cleared, and the title and
     * description come from the item. Here, though, access$5300 runs before the fields are set
     * instead of after.
     */
    public final void run()
    {
        owner.removeDialog(3);
        Audio198536.access$5100(owner);
        Audio198536.access$5300(owner);
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio198536.access$4900(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
