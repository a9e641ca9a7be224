package com.velvibex.jekafo.mali;

final class Audio198536ResetTrackInfoRunnable
    implements Runnable
{

    final AudioItem audioItem;
    final Audio198536 owner;

    Audio198536ResetTrackInfoRunnable(Audio198536 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * Same steps as the callback with no result: the fields are cleared, and the title and
     * description come from the item. Here, though, updateSeekBar runs before the fields are set
     * instead of after.
     */
    public final void run()
    {
        owner.removeDialog(Audio198536.PROGRESS_DIALOG);
        owner.clearTrackInfoTask();
        owner.updateSeekBar();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio198536.TRACK_INFO_DIALOG);
    }
}
