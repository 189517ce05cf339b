/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched, with duration 1
 * (Toast.LENGTH_LONG).
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119445$19 implements Runnable {
	final Audio119445 owner;

	Audio119445$19(Audio119445 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				1).show();
	}
}
