/*
 * Runnable that removes dialog 3 on the activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio119319 outer;
	
	TrackInfoErrorToast(final Audio119319 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
