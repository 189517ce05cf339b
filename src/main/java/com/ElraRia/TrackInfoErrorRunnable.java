/*
 * Removes the activity's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio119291 audio;

    TrackInfoErrorRunnable(Audio119291 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
