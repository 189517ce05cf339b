/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a long toast
 * on the outer object.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119314$19 implements Runnable {
    final Audio119314 outer;

    Audio119314$19(Audio119314 audio119314) {
        outer = audio119314;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
