/*
 * Fills the owner's track-info fields when TrackInfo arrives. Title and description always come
 * from the AudioItem, artist, album and year come from the TrackInfo or are empty when it is null,
 * and shoutcast stays blank. It removes dialog 3 and clears the fields, then updates the views,
 * refreshes and shows dialog 2.
 */
package com.ElraRia;

final class TrackInfoLoadedListener implements TrackInfoListener
{

	final Audio119289 owner;
	private final AudioItem item;

	TrackInfoLoadedListener(Audio119289 audio119286, AudioItem item)
	{
		this.owner = audio119286;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		Audio119289.clearTrackInfoFields(this.owner);

		this.owner.trackInfoTitle = this.item.title;

		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		Audio119289.updateTrackInfoViews(this.owner);

		this.owner.showingTrackInfo = true;

		Audio119289.refreshTrackInfoDialog(this.owner);

		this.owner.showDialog(2);
	}
}
