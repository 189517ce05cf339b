/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119276$19 implements Runnable {
	final Audio119276 activity;

	Audio119276$19(Audio119276 audio119276) {
		activity = audio119276;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
