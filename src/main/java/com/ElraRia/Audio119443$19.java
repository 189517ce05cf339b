/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119443_19 implements Runnable {
	final Audio119443 outer;

	Audio119443_19(Audio119443 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}

}
