package com.ElraRia;

import android.widget.Toast;

/**
 * Shows an error when the track info could not be retrieved
 *
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
	private final Audio119437 audio;
	ShowTrackInfoErrorRunnable(Audio119437 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed, as on the success paths, and a long toast is shown instead.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
