/*
 * Fills the owner's track-info fields from the item alone, taking its title and description and
 * leaving artist, album, year and shoutcast blank. It first removes dialog 3 and clears and
 * refreshes the fields, then updates the views, sets showingTrackInfo and shows dialog 2.
 */
package com.ElraRia;

final class TrackInfoFallbackTask implements Runnable
{

	final Audio119289 owner;
	private final AudioItem item;

	TrackInfoFallbackTask(Audio119289 audio119286, AudioItem item)
	{
		this.owner = audio119286;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Audio119289.clearTrackInfoFields(this.owner);
		Audio119289.refreshTrackInfoDialog(this.owner);

		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		Audio119289.updateTrackInfoViews(this.owner);

		this.owner.showingTrackInfo = true;

		this.owner.showDialog(2);
	}
}
