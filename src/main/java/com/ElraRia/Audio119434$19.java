package com.ElraRia;

import android.widget.Toast;

final class Audio119434$19
	implements Runnable
{
	final Audio119434 this$0;

	Audio119434$19(Audio119434 activity)
	{
		this$0 = activity;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);

		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
