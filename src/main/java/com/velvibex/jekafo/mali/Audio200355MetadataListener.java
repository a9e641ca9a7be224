/*
 * Callback pair for one HtmlMetadataTask run, bound to an Audio200355 instance and the AudioItem
 * being fetched. Metadata goes straight to audio.showTrackInfo with that item, while errors only
 * update audio.lastErrorHtml.
 */
package com.velvibex.jekafo.mali;

/**
 * Listener that stores HTML metadata errors on the Audio200355 instance for the given item.
 */
final class Audio200355MetadataListener implements HtmlMetadataTask.Listener {
	final Audio200355                   audio;
	final AudioItem                         item;
	
	Audio200355MetadataListener(Audio200355 audio, AudioItem item) {
		this.audio = audio;
		this.item  = item ;
	}
	
	@Override
	public final void onMetadata(IcecastMetadata icecastMetadata) {
		audio.showTrackInfo(item, icecastMetadata);
	}
	
	@Override
	public final void onError(String errorMsg, int icyNoticeCode) {
		switch (icyNoticeCode) {
			// -3 falls through to -1, so both codes store the message. 0 and every other code are
			// ignored.
			case -3: ;
			case -1:
				audio.lastErrorHtml = errorMsg;
				break;
			case  0:
			default: ;
		}
	}
}
