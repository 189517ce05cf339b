/*
 * Fills the track-info fields from a lookup result and shows the info dialog. The title and
 * description always come from the item. Artist, album and year come from the result, or are
 * blanked when the result is null.
 */
package com.ElraRia;

final class TrackInfoCallback implements TrackInfoListener
{
	final Audio119285 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio119285 activity, AudioItem item)
	{
		this.audio = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.cancelTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			// The result's values are copied as they stand, with no checks.
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.updateViews();
		audio.showDialog(2);
	}
}
