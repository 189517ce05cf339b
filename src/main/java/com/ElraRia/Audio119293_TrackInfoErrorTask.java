/*
 * Failure runnable for Audio119293: it closes dialog 3 and shows a long toast saying track info
 * could not be fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119293_TrackInfoErrorTask implements Runnable {
	final Audio119293 activity;

	Audio119293_TrackInfoErrorTask(Audio119293 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast is shown.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
