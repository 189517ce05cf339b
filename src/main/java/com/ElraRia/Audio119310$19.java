package com.ElraRia;

import android.widget.Toast;

final class Audio119310$19 implements Runnable {
	final Audio119310 this$0;

	Audio119310$19(Audio119310 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Only closes dialog 3 and shows a toast. Dialog 2 is not shown.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
