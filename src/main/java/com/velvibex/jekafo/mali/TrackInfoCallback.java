package com.velvibex.jekafo.mali;

final class TrackInfoCallback implements Callback
{
    final Audio198537 owner;
    final AudioItem item ;

    TrackInfoCallback( Audio198537 audio, AudioItem audioItem )
    {
        this.owner = audio;
        this.item  = audioItem;
    }

    @Override
    public final void onTrackInfo( TrackInfo metadata )
    {
        // Dialog 3 is removed before dialog 2 is shown with the fetched details.
        owner.removeDialog(3);
        owner.progressBar();
        owner.trackInfoTitle = item.title;

        if( metadata != null )
        {
            owner.trackInfoArtist = metadata.artist ;
            owner.trackInfoAlbum  = metadata.album  ;
            owner.trackInfoYear   = metadata.year   ;
        }
        else
        {
            // Fields are blanked when there is no metadata so that values from an earlier track
            // are not shown.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum  = "";
            owner.trackInfoYear   = "";
        }

        // Always cleared, since this path supplies no such value.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoOnDialog();

        owner.showingTrackInfo = true;
        owner.updateSeekBar();

        owner.showDialog(2);
    }
};
