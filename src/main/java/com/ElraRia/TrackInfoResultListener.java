/*
 * Fills the activity's track info fields from a lookup result for one item, then opens dialog 2;
 * title and description always come from the item.
 */
package com.ElraRia;

final class TrackInfoResultListener implements TrackInfoListener {
	final Audio119444 outer;
	final AudioItem item;
	
	TrackInfoResultListener(Audio119444 activity, AudioItem audioItem)
	{
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);		// Hide "wait" message
		outer.stopShoutcastUpdates();
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} 
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Shoutcast text is cleared on every result.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showTrackInfoDescription();

		outer.showingTrackInfo = true;
		outer.notifyTrackInfoShown();
		outer.showDialog(2);
	}
}
