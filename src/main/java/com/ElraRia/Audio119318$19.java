/*
 * Closes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119318$19 implements Runnable {

    final Audio119318 owner;

    Audio119318$19(Audio119318 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
