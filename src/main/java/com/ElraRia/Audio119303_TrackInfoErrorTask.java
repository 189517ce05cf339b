/*
 * Runnable used on Audio119303 when track info cannot be fetched.
 */
package com.ElraRia;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and reports with a long toast instead of showing dialog 2.
 */
final class Audio119303_TrackInfoErrorTask implements Runnable {
	final Audio119303 activity;

	Audio119303_TrackInfoErrorTask(Audio119303 activity) 
	{
	    this.activity = activity;
	}

	// implements Runnable
	@Override
	public final void run()
	{
	    // Dialog 3 is removed before the toast, so the busy dialog does not stay up behind the
	    // message.
	    activity.removeDialog(3);
	    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
