package com.ElraRia;

/**
 * Runnable that shows dialog 2 using only the item's own title and description. It removes dialog
 * 3, resets and prepares the owner's track-info state and blanks artist, album, year and
 * shoutcast. It then refreshes the views and marks track info as showing.
 */
final class TrackInfoFallback implements Runnable
{
	private final Audio119459 owner;
	private final AudioItem item;

	TrackInfoFallback(final Audio119459 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio119459.clearTrackInfo(owner);
		Audio119459.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio119459.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
