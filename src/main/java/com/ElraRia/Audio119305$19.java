/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast with the
 * unable-to-get-track-info message.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119305$19
		implements Runnable {
	
	Audio119305$19(final Audio119305 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio119305 activity;

}
