/*
 * Runnable bound to one Audio200355 instance and one AudioItem that swaps the progress dialog for
 * the track-info dialog, filled only from the item's own text.
 */
package com.velvibex.jekafo.mali;

/**
 * Shows the dialog with only the item's title and description. Artist, album, year and shoutcast
 * are blanked.
 */
final class Audio200355ResetTrackInfoRunnable implements Runnable {
	final Audio200355         audio;
	final AudioItem               item;
	
	Audio200355ResetTrackInfoRunnable(Audio200355 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item ;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio200355.DIALOG_GETTING_TRACK_INFO);
		audio.clearTrackInfoTask();
		audio.updateSeekBar();
		audio.trackInfoTitle     = item.title ;
		audio.trackInfoArtist    =
		audio.trackInfoAlbum     =
		audio.trackInfoYear      =
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription   = item.description  ;
		audio.resetTrackInfoScroll();
		// Raised just before showDialog, as in Audio200355TrackInfoCallback; here the seek bar is
		// updated before the fields are filled rather than after.
		audio.showingTrackInfo       = true;
		audio.showDialog(Audio200355.DIALOG_TRACK_INFO);
	}
}
