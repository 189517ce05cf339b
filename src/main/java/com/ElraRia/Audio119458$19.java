package com.ElraRia;

import android.widget.Toast;

/*$anonymous0*/
final class Audio119458$19 implements Runnable {
	final Audio119458 this$0;

	Audio119458$19(Audio119458 audioplaylist) {
		this$0 = audioplaylist;
		return;
	}

	@Override
	public final void run() {
		// Remove the "please wait" dialog, if it's displaying:
		this$0.removeDialog(3);
		// Only the wait dialog is removed. No track fields change and dialog 2 is not shown.
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
