package com.ElraRia;

import android.widget.Toast;

// tells the user that the track info could not be retrieved
final class Audio119304$19 implements Runnable {

	//
	// Declarations and constructor
	// 
		
	final Audio119304 owner;
	
	Audio119304$19(final Audio119304 owner) {
		super();
		
		// initialize the owner
		this.owner = owner;
	}

	/**
	 * This only dismisses the waiting dialog. The track info fields and showingTrackInfo are left
	 * unchanged.
	 */
	@Override
	public final void run() {	    
		
		// remove the please wait dialog
		this.owner.removeDialog(3);
		
		// and display an immediate message
		Toast.makeText(
			this.owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		)
		.show();
	}
}
