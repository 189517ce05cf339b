package com.ElraRia;

import android.widget.Toast;

/**
 * Shows a message that track info is currently unavailable.
 */
final class UnableToGetInfoTask implements Runnable {
    private final Audio119270 owner;

    UnableToGetInfoTask(final Audio119270 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Toast needs a thread with a Looper, so run this on the owner's UI thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
