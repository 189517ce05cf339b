package com.ElraRia;

// shows the track info dialog once the track info has arrived
final class Audio119304$17 implements TrackInfoListener {
	//
	// Declarations and constructor
	// 
	
	final AudioItem item;

	final Audio119304 owner;
	
	Audio119304$17(final Audio119304 owner, final AudioItem item) {
		super();
		
		// initialize the owner
		this.owner = owner;
		
		// initialize the item
		this.item = item;
	}

	/**
	 * Title and description always come from the item. A null trackInfo blanks the artist, album
	 * and year, and the shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// remove the please wait dialog
		this.owner.removeDialog(3);
		
		Audio119304.access$5300(owner);
		
		// set local fields to parameter values
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";			
		}
		// Always cleared, since TrackInfo supplies no value for it.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		Audio119304.access$5100(this.owner);
		
		// set indicator
		this.owner.showingTrackInfo = true;
		
		Audio119304.access$5500(this.owner);
		
		// show track info dialog
		owner.showDialog(2);
	}
	
}
