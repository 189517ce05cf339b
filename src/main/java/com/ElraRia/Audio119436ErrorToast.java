/*
 * A Runnable that removes dialog 3 and then shows the "unable to get track info" message as a long
 * toast.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119436ErrorToast implements Runnable
{
	final Audio119436 activity;
	
	Audio119436ErrorToast(final Audio119436 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
