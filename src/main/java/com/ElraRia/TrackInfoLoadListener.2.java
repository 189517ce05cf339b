/*
 * Handles track info for one AudioItem by removing dialog id 3 and filling the Audio119315
 * track-info fields: title and description come from the item, and artist, album and year come
 * from the info, or are empty when it is null. It then refreshes the views, marks track info as
 * showing and shows dialog id 2.
 */
package com.ElraRia;

final class TrackInfoLoadListener implements TrackInfoListener
{
	final Audio119315 instance;
	final AudioItem item;
	
	TrackInfoLoadListener(Audio119315 instance, AudioItem item)
	{
		this.instance = instance;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		instance.removeDialog(3);
		instance.clearTrackInfo();
		instance.trackInfoTitle = item.title;
		
		if (info != null)
		{
			instance.trackInfoArtist = info.artist;
			instance.trackInfoAlbum = info.album;
			instance.trackInfoYear = info.year;
		}
		else
		{
			instance.trackInfoArtist = "";
			instance.trackInfoAlbum = "";
			instance.trackInfoYear = "";
		}
		
		instance.trackInfoShoutcast = "";
		instance.trackInfoDescription = item.description;
		instance.updateTrackInfoViews();
		instance.showingTrackInfo = true;
		instance.prepareTrackInfoDialog();
		instance.showDialog(2);
	}
}
