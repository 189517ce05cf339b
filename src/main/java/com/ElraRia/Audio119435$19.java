package com.ElraRia;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched.
 */
final class Audio119435$19 implements Runnable {
    
    Audio119435$19(Audio119435 outer) {
        this.owner = outer;
    }
    
    final Audio119435 owner;
    
    @Override
    public final void run() {
        // Closes dialog 3 before the toast appears.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    
}
