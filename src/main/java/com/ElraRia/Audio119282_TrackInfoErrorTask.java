/*
 * Failure runnable that closes dialog 3 on Audio119282 and shows a long "unable to get track info"
 * toast.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119282_TrackInfoErrorTask implements Runnable {
    final Audio119282 audio;

    Audio119282_TrackInfoErrorTask(Audio119282 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
