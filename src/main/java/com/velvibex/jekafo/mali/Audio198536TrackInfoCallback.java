package com.velvibex.jekafo.mali;

final class Audio198536TrackInfoCallback
    implements Callback
{

    final AudioItem audioItem;
    final Audio198536 owner;

    Audio198536TrackInfoCallback(Audio198536 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is removed before the track info dialog is shown further down, so
        // the two dialogs never appear together.
        owner.removeDialog(Audio198536.PROGRESS_DIALOG);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, but with artist, album and year blank so no values
        // carry over from an earlier track.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.resetTrackInfoScroll();
        // Set before showDialog runs, so the flag is already true when that call happens.
        owner.showingTrackInfo = true;
        owner.updateSeekBar();
        owner.showDialog(Audio198536.TRACK_INFO_DIALOG);
    }
}
