package com.ElraRia;

import android.widget.Toast;

/*$anonymous0*/
final class Audio119458$19 implements Runnable {
	final Audio119458 activity;

	Audio119458$19(Audio119458 audioplaylist) {
		activity = audioplaylist;
		return;
	}

	@Override
	public final void run() {
		// Remove the "please wait" dialog, if it's displaying:
		activity.removeDialog(3);
		// Only the wait dialog is removed. No track fields change and dialog 2 is not shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
