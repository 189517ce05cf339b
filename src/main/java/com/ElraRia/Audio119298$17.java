/*
 * Handles a track-info lookup for one AudioItem: it removes dialog 3 and stops the sleep timer,
 * copies title and description from the item and artist, album and year from the result, then
 * restarts the timer and shows dialog 2 with the toggle button disabled.
 */
package com.ElraRia;

final class Audio119298$17 implements TrackInfoListener {
	
	final Audio119298		  activity;
	final AudioItem audioItem;
	
	Audio119298$17(Audio119298 mainactivity,  AudioItem item) {
		this.activity	  = mainactivity;
		this.audioItem= item;
		}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.cancelSleepTimer();
		this.activity.trackInfoTitle	   = this.audioItem .title;
		// A null result sets artist, album and year to "" so no values from an earlier track
		// remain.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum  = trackInfo.album;
			this.activity.trackInfoYear	= trackInfo.year;
			}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum  = "";
			this.activity.trackInfoYear	= "";
			}
		this.activity.trackInfoShoutcast  = "";
		this.activity.trackInfoDescription= this.audioItem .description;
		this.activity.startSleepTimer();
		this.activity.showingTrackInfo = true;
		this.activity.disableToggleButton();
		this.activity.showDialog(2);
		}
	
}
