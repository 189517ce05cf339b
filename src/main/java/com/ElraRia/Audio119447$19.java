/*
 * Closes dialog 3 and shows a long toast with the unable-to-get-track-info text instead of any
 * track-info dialog.
 */
package com.ElraRia;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final Audio119447 outer;

    ToastRunnable(Audio119447 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        final Toast t = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        t.show();
    }
}
