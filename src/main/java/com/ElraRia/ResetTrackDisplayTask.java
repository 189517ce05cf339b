/*
 * Resets the track-info fields to the item's own title and description, blanks the artist, album,
 * year and shoutcast fields, refreshes the views and shows the info dialog.
 */
package com.ElraRia;

final class ResetTrackDisplayTask implements Runnable
{
	final Audio119285 audio;
	final AudioItem item;
	
	ResetTrackDisplayTask(Audio119285 activity, AudioItem item)
	{
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.cancelTrackInfoRequest();
		audio.updateViews();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
