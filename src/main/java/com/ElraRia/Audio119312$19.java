/*
 * Closes dialog 3 and shows the unable_to_get_track_info string in a long toast.
 */
package com.ElraRia;

import android.widget.Toast;

final class Audio119312$19 implements Runnable {

    final Audio119312 audio;

    Audio119312$19(Audio119312 paramAudio119312) {
        this.audio = paramAudio119312;
    }
    
    @Override
    public final void run() {
    	this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
