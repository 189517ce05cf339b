/*
 * Runnable that removes owner dialog 3 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.ElraRia;

import android.widget.Toast;

final class TrackInfoErrorTask
		implements Runnable {

	TrackInfoErrorTask(Audio119322 owner0) {
		owner = owner0;
	}

	final Audio119322 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
