/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119287$19 implements Runnable {
	final Audio119287 audio;

	Audio119287$19(Audio119287 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}
}
