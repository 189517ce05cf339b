/*
 * Runnable that closes the wait dialog and toasts that track info is unavailable.
 */
package com.ElraRia;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
	final Audio119444 outer;
	
	TrackInfoErrorToast(Audio119444 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);		// Hide "wait" message
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
