/*
 * Failure path of the track-info fetch. The Audio200355 instance also serves as the Context for a
 * long toast, and no trackInfo fields are touched.
 */
package com.velvibex.jekafo.mali;

import android.widget.Toast;

/**
 * Removes the progress dialog and tells the user the track info could not be fetched.
 */
final class Audio200355TrackInfoErrorRunnable implements Runnable {
	final Audio200355 audio;
	
	Audio200355TrackInfoErrorRunnable(Audio200355 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio200355.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
