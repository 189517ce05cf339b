/*
 * Removes dialog id 3 from the given Audio119315 instance, then shows a long toast saying track
 * info was unavailable.
 */
package com.ElraRia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio119315 instance;
	
	TrackInfoErrorRunnable(Audio119315 instance)
	{
		this.instance = instance;
	}
	
	@Override
	public final void run()
	{
		instance.removeDialog(3);
		Toast.makeText(instance, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
}
