package com.ElraRia;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast (duration 1 is Toast.LENGTH_LONG).
 */
final class Audio119422$19
	implements Runnable
{
	final Audio119422 this$0;

	Audio119422$19(Audio119422 audio119422)
	{
		this$0 = audio119422;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
