/*
 * Removes dialog id 3, then fills the Audio119315 track-info fields from one AudioItem's title and
 * description only, leaving artist, album, year and shoutcast empty. It then refreshes the views
 * and shows dialog id 2.
 */
package com.ElraRia;

final class TrackInfoRunnable implements Runnable
{
	final Audio119315 instance;
	final AudioItem item;
	
	TrackInfoRunnable(Audio119315 instance, AudioItem item)
	{
		this.instance = instance;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		instance.removeDialog(3);
		instance.clearTrackInfo();
		instance.prepareTrackInfoDialog();
		instance.trackInfoTitle = item.title;
		instance.trackInfoArtist = "";
		instance.trackInfoAlbum = "";
		instance.trackInfoYear = "";
		instance.trackInfoShoutcast = "";
		instance.trackInfoDescription = item.description;
		instance.updateTrackInfoViews();
		instance.showingTrackInfo = true;
		instance.showDialog(2);
	}
}
