package com.ElraRia;

import android.widget.Toast;

final class Audio119323$19 implements Runnable {
    final Audio119323 this$0;

    Audio119323$19(Audio119323 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay over the message.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
