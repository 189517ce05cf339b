/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a toast.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119427$19 implements Runnable {
    final Audio119427 activity;
    
    Audio119427$19(final Audio119427 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
