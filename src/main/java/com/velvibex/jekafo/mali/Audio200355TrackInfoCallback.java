package com.velvibex.jekafo.mali;

final class Audio200355$17 implements Callback {
	final Audio200355          audio;
	final AudioItem                item;
	
	Audio200355$17(Audio200355 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item ;
	}
	
	/**
	 * Title and description always come from the item. Artist, album and year come from trackInfo,
	 * or are blank when it is null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio200355.access$5100(audio);
		audio.trackInfoTitle     = item.title ;
		if (trackInfo != null) {
			audio.trackInfoArtist    = trackInfo.artist   ;
			audio.trackInfoAlbum     = trackInfo.album    ;
			audio.trackInfoYear      = trackInfo.year     ;
			
		} else {
			audio.trackInfoArtist    =
			audio.trackInfoAlbum     =
			audio.trackInfoYear      = "";
		}
		// Cleared on every call, so an earlier value is never shown with this item.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription   = item.description  ;
		Audio200355.access$4900(audio);
		// Set before showDialog(2) is called.
		audio.showingTrackInfo       = true;
		Audio200355.access$5300(audio);
		audio.showDialog          (2);
	}
}
