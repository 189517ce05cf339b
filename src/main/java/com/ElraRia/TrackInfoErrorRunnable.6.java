/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.ElraRia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio119440 owner;

	TrackInfoErrorRunnable(final Audio119440 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
