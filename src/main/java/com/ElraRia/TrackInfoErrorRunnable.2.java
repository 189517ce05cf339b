/*
 * A Runnable that closes the owner's progress dialog and shows a long toast saying track info
 * could not be fetched.
 */
package com.ElraRia;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio119292 owner;
    
    TrackInfoErrorRunnable(Audio119292 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3); // progress dialog
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
