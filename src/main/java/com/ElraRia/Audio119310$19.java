/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119310$19 implements Runnable {
	final Audio119310 outer;

	Audio119310$19(Audio119310 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
