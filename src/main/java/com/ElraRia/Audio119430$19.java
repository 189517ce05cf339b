package com.ElraRia;

import android.widget.Toast;

/*
 * Tells the user that the track info could not be retrieved.
 */
final class Audio119430$19
implements Runnable
{
	final Audio119430 activity;

	Audio119430$19(Audio119430 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Only the dialog is removed. Track fields set earlier keep their values.
		activity.removeDialog(3);
		Toast.makeText(activity,  R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
