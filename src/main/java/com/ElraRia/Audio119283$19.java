/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119283$19
	implements Runnable
{

	final Audio119283 owner;

	Audio119283$19(Audio119283 audio119283)
	{
		owner = audio119283;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
