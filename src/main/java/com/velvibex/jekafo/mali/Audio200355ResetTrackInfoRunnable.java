package com.velvibex.jekafo.mali;

/**
 * Shows the dialog with only the item's title and description. Artist, album, year and shoutcast
 * are blanked.
 */
final class Audio200355$18 implements Runnable {
	final Audio200355         audio;
	final AudioItem               item;
	
	Audio200355$18(Audio200355 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item ;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio200355.access$5100(audio);
		Audio200355.access$5300(audio);
		audio.trackInfoTitle     = item.title ;
		audio.trackInfoArtist    =
		audio.trackInfoAlbum     =
		audio.trackInfoYear      =
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription   = item.description  ;
		Audio200355.access$4900(audio);
		audio.showingTrackInfo       = true;
		audio.showDialog          (2);
	}
}
