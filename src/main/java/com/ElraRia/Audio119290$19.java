/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast (duration 1).
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119290$19 implements Runnable {

	final Audio119290 outer;

	Audio119290$19(Audio119290 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
