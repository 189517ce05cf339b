package com.ElraRia;

import android.widget.Toast;

final class Audio119276$19 implements Runnable {
	final Audio119276 this$0;

	Audio119276$19(Audio119276 audio119276) {
		this$0 = audio119276;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG; dialog 3 is closed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
