/*
 * Reports that track info could not be loaded: it keeps the Audio119311 activity it was built with
 * and, when run, dismisses that activity's dialog 3 and shows a long toast.
 */
package com.ElraRia;

import android.widget.Toast;

@SuppressWarnings("synthetic-access")
final class MissingTrackInfoRunnable implements Runnable {

	final Audio119311 outer;

	/**
	 * Construct with the activity that is loading the track info.
	 *
	 * @param outerActivity The main activity.
	 */
	MissingTrackInfoRunnable(final Audio119311 outerActivity) {
		// Held only so run() can reach the activity's dialogs and use it as the toast's context.
		outer = outerActivity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and no track info dialog is shown. A long toast is the only report
		// of the failure.
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
