/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owner as the Context.
 */
package com.ElraRia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio119321 owner;

	TrackInfoErrorRunnable(final Audio119321 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
