/*
 * Delivers a fetched TrackInfo for one AudioItem to the owner. It dismisses the progress dialog,
 * clears the pending task, fills the owner's track info fields and opens the track info dialog.
 */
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
        // The progress dialog is removed before the track info dialog is shown with the fetched details.
        owner.removeDialog(Audio198537.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;

        if( metadata != null )
        {
            owner.trackInfoArtist = metadata.artist ;
            owner.trackInfoAlbum  = metadata.album  ;
            owner.trackInfoYear   = metadata.year   ;
        }
        else
        {
            // Without metadata the artist, album and year are blanked so values from an earlier
            // track are not shown.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum  = "";
            owner.trackInfoYear   = "";
        }

        // Shoutcast text is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();

        owner.showingTrackInfo = true;
        owner.updateSeekBar();

        owner.showDialog(Audio198537.DIALOG_TRACKINFO);
    }
};
