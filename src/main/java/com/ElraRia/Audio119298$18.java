/*
 * Shows the track-info dialog for an AudioItem with only its title and description, and sets
 * artist, album, year and shoutcast to "" so no earlier track's values remain.
 */
package com.ElraRia;

final class Audio119298$18 implements Runnable {
	
	final Audio119298		  activity;
	final AudioItem audioItem;
	
	Audio119298$18(Audio119298 mainactivity,  AudioItem item) {
		this.activity	  = mainactivity;
		this.audioItem= item;
		}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.cancelSleepTimer();
		this.activity.disableToggleButton();
		this.activity.trackInfoTitle	   = this.audioItem.title;
		this.activity.trackInfoArtist	   = "";
		this.activity.trackInfoAlbum  = "";
		this.activity.trackInfoYear   = "";
		this.activity.trackInfoShoutcast  = "";
		this.activity.trackInfoDescription= this.audioItem.description;
		this.activity.startSleepTimer();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		}
	
}
