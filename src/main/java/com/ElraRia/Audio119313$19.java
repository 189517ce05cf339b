/*
 * Removes dialog 3 and shows a long toast reporting that track info could not be fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119313$19 implements Runnable {
	final Audio119313 activity;
	Audio119313$19(Audio119313 outerClass) {
	    super();
	    activity = outerClass;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
