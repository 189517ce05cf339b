package com.ElraRia;

// shows the track info dialog with only the audio item's own info
final class Audio119304$18 implements Runnable {
	
	//
	// Declarations and constructor
	//
	
	final Audio119304 owner;
	
	// the audio item whose info is shown
	final AudioItem item;
	
	Audio119304$18(final Audio119304 owner, final AudioItem item) {
		super();
		
		// initialize the owner
		this.owner = owner;
		
		// initialize the item
		this.item = item;
	}

	/**
	 * This fills the same dialog as the TrackInfoListener path, but every field but title and
	 * description is blank.
	 */
	@Override
	public final void run() {

		// remove the please wait dialog
		this.owner.removeDialog(3);
		
		Audio119304.access$5300(owner);

		Audio119304.access$5500(owner);
		
		// set local fields to parameter values
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		Audio119304.access$5100(this.owner);
		
		// set indicator
		this.owner.showingTrackInfo = true;
		
		// show track info dialog
		this.owner.showDialog(2);
	}
	
}
