/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119422$19
	implements Runnable
{
	final Audio119422 activity;

	Audio119422$19(Audio119422 audio119422)
	{
		activity = audio119422;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
