/*
 * Runnable that removes dialog 3 from its owner and shows a long toast saying track info is
 * unavailable.
 */
package com.ElraRia;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable
{
	private final Audio119459 owner;

	ErrorToastRunnable(final Audio119459 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
