/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119298$19 implements Runnable {
	
	final Audio119298 activity;
	
	Audio119298$19(Audio119298 mainactivity) {
		this.activity= mainactivity;
		}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	
}
