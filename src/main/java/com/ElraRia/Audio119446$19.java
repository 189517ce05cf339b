/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119446$19 implements Runnable {
    final Audio119446 activity;

    Audio119446$19(Audio119446 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
