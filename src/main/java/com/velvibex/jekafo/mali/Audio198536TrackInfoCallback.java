package com.velvibex.jekafo.mali;

// Referenced classes of package com.velvibex.jekafo.mali:
//            Audio198536, AudioItem, TrackInfo

final class Audio198536TrackInfoCallback
    implements Callback
{

    final AudioItem audioItem;
    final Audio198536 owner;

    Audio198536TrackInfoCallback(Audio198536 audio198536, AudioItem audioitem)
    {
        owner = audio198536;
        audioItem = audioitem;
    }

    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown further down, so the two dialogs never
        // appear together.
        owner.removeDialog(3);
        Audio198536.access$5100(owner);
        owner.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, but with artist, album and year blank so no values
        // carry over from an earlier track.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio198536.access$4900(owner);
        // Set before showDialog(2) runs, so the flag is already true when that call happens.
        owner.showingTrackInfo = true;
        Audio198536.access$5300(owner);
        owner.showDialog(2);
    }
}
