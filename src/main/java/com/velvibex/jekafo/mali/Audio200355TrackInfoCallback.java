/*
 * Receives the result of a track-info fetch for one AudioItem and writes it into the Audio200355
 * instance's trackInfo fields, then opens the track-info dialog. removeDialog and
 * clearTrackInfoTask run first, so the progress dialog and the fetch are cleared before any field
 * changes.
 */
package com.velvibex.jekafo.mali;

final class Audio200355TrackInfoCallback implements Callback {
	final Audio200355          audio;
	final AudioItem                item;
	
	Audio200355TrackInfoCallback(Audio200355 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item ;
	}
	
	/**
	 * Title and description always come from the item. Artist, album and year come from trackInfo,
	 * or are blank when it is null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio200355.DIALOG_GETTING_TRACK_INFO);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle     = item.title ;
		if (trackInfo != null) {
			audio.trackInfoArtist    = trackInfo.artist   ;
			audio.trackInfoAlbum     = trackInfo.album    ;
			audio.trackInfoYear      = trackInfo.year     ;
			
		} else {
			// One chained assignment sets all three fields to the same empty string.
			audio.trackInfoArtist    =
			audio.trackInfoAlbum     =
			audio.trackInfoYear      = "";
		}
		// Cleared on every call, so an earlier value is never shown with this item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription   = item.description  ;
		audio.resetTrackInfoScroll();
		// Set before showDialog is called.
		audio.showingTrackInfo       = true;
		audio.updateSeekBar();
		audio.showDialog(Audio200355.DIALOG_TRACK_INFO);
	}
}
