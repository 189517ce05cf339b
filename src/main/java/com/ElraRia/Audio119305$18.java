/*
 * Shows dialog 2 for an item with no fetched details: closes dialog 3 and the track info dialog,
 * takes title and description from the item, and blanks the other fields.
 */
package com.ElraRia;

final class Audio119305$18
		implements Runnable {
	
	Audio119305$18(final Audio119305 activity, AudioItem audioItem)
	{
		this.activity = activity;
		item = audioItem;
	}
	
	@Override
	public void run()
	{
		this.activity.removeDialog(3); 	
		this.activity.dismissTrackInfoDialog();
		this.activity.resetTrackInfoDialog();
		
		this.activity.trackInfoTitle = item.title;
		
		// These are cleared so values left by an earlier item are not shown.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		this.activity.updateTrackInfo();
		this.activity.showingTrackInfo = true; 
		this.activity.showDialog(2);
	}
	
	final Audio119305 activity;
	final AudioItem item;

}
