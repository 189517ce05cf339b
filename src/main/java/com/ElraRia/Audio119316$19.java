/*
 * Removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) with the
 * unable_to_get_track_info text.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119316$19
	implements Runnable
{

	Audio119316$19 (Audio119316 audio119316)
	{
		audio = audio119316;
	}

	final Audio119316 audio;

	@Override
	public final void run ()
	{
		audio.removeDialog (3);
		Toast.makeText (audio, R.string.unable_to_get_track_info, 1).show ();
	}

}
