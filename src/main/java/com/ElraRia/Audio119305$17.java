/*
 * Track-info callback: removes dialog 3 and any track info dialog, fills the activity's track
 * fields from the item and the fetched info, then shows dialog 2.
 */
package com.ElraRia;

final class Audio119305$17
		implements TrackInfoListener {
	
	Audio119305$17(final Audio119305 activity, AudioItem audioItem)
	{
		this.activity = activity;
		item = audioItem;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3); 	
		this.activity.dismissTrackInfoDialog();
		
		this.activity.trackInfoTitle = item.title;
		
		// A null result blanks artist, album and year, so no values from a previous item remain.
		if (trackInfo != null)
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		
		this.activity.trackInfoDescription = item.description;
		this.activity.updateTrackInfo();
		// The flag is set and the dialog reset before showDialog, so dialog 2 opens with the new
		// fields.
		this.activity.showingTrackInfo = true; 
		this.activity.resetTrackInfoDialog();
		this.activity.showDialog(2);
	}
	
	final Audio119305 activity;
	final AudioItem item;

}
