/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119309$19
implements Runnable {
    final Audio119309 outer;

    Audio119309$19(Audio119309 audio119309) {
        this.outer = audio119309;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
