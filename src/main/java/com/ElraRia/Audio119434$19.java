/*
 * Runnable that removes dialog 3 and reports that track info could not be fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119434$19
	implements Runnable
{
	final Audio119434 outer;

	Audio119434$19(Audio119434 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);

		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
