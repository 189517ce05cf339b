/*
 * Closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * is unavailable.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119284$19 implements Runnable {

	final Audio119284 outer;

	Audio119284$19(Audio119284  Audio)
	{
		super();
		outer = Audio;
	}
	
    @Override
    public final void run(){
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
