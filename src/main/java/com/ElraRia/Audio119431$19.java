/*
 * Removes a dialog and shows the unable_to_get_track_info message as a long toast.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119431$19 implements Runnable
{
	final Audio119431 audio;
	Audio119431$19( Audio119431 localAudio )
	{
		audio=localAudio;
	}
	
@Override
public void run()
{
	audio.removeDialog(3);
	Toast.makeText(audio, R.string.unable_to_get_track_info,
	Toast.LENGTH_LONG).show();
}
}
