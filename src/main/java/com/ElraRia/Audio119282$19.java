package com.ElraRia;

import android.widget.Toast;

final class Audio119282$19 implements Runnable {
    final Audio119282 audio;

    Audio119282$19(Audio119282 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
