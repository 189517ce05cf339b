/*
 * A track info callback that fills the activity's info fields from the item and, when present,
 * from the lookup result, then marks info as showing and opens dialog 2.
 */
package com.ElraRia;

final class Audio119436TrackInfoListener implements TrackInfoListener
{
	final Audio119436 activity;
	final AudioItem item;
	
	Audio119436TrackInfoListener(final Audio119436 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audio119436.access$5300(activity);
		activity.trackInfoTitle = item.title;
		// A null result does not fail. Artist, album and year are blanked, and the dialog still
		// opens with the item's title and description.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio119436.access$5100(activity);
		activity.showingTrackInfo = true;
		// Unlike the show-info task, this helper runs after the fields are set, right before the
		// dialog opens.
		Audio119436.access$5500(activity);
		activity.showDialog(2);
	}
}
