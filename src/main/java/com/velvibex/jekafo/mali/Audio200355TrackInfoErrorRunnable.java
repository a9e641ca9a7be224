package com.velvibex.jekafo.mali;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio200355$19 implements Runnable {
	final Audio200355 audio;
	
	Audio200355$19(Audio200355 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
