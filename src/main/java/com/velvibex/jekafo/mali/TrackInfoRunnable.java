/*
 * Opens the track info dialog for an item with no fetched metadata, after dismissing the progress
 * dialog and clearing the pending task.
 */
package com.velvibex.jekafo.mali;

final class TrackInfoRunnable implements Runnable
{
    final Audio198537    owner;
    final AudioItem     item;

    TrackInfoRunnable( Audio198537 audio, AudioItem audioItem )
    {
        owner = audio;
        item  = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(Audio198537.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfoTask();
        owner.updateSeekBar();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so only the item's own title and
        // description appear.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio198537.DIALOG_TRACKINFO);
    }
};
