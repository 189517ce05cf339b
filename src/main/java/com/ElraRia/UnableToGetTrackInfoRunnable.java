/*
 * Removes dialog 3 and shows a long toast that says the track info could not be fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio119296 audio;

    UnableToGetTrackInfoRunnable(Audio119296 audio) {
            this.audio = audio;
    }

    public final void run() {
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
