/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119294$19 implements Runnable {

	/*ctor*/ Audio119294$19(Audio119294 outer) {
		this.outer = outer;
	}

	private final Audio119294 outer;
	
	@Override
	public final void run() {
    	outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
        		Toast.LENGTH_LONG).show();
    }
}
