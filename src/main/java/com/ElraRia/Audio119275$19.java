/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119275$19 implements Runnable {

	final Audio119275 audio;

	Audio119275$19(Audio119275 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
