/*
 * Dismisses dialog 3, then shows a long toast, using the client as context, saying track info
 * could not be retrieved.
 */
package com.ElraRia;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audio119457 audio;
    ErrorToastRunnable(Audio119457 client) {
        audio = client;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
