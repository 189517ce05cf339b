/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119279$19 implements Runnable {
	Audio119279$19(final Audio119279 activity) {
		this.outer = activity;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio119279 outer;
}
