/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119438$19 implements Runnable {
    final Audio119438 activity;

    Audio119438$19(Audio119438 audio119438) {
        activity = audio119438;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
