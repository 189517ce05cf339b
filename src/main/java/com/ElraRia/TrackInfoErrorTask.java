/*
 * Closes the pending dialog and shows a long toast saying that track info could not be fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable 
{
	final Audio119285 audio;
	
	TrackInfoErrorTask(Audio119285 activity)
	{
		this.audio = activity;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
	}
}
