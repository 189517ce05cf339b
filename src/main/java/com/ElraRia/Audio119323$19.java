/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a Toast with
 * duration 1, Toast.LENGTH_LONG.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119323$19 implements Runnable {
    final Audio119323 activity;

    Audio119323$19(Audio119323 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
