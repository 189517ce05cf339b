/*
 * Removes dialog 3 from the owning Audio119289 and shows a long toast that track info could not be
 * fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class ToastFailureTask implements Runnable
{

	final Audio119289 owner;

	ToastFailureTask(Audio119289 audio119286)
	{
		this.owner = audio119286;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);

		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
