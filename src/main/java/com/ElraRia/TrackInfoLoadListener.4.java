/*
 * Callback that fills the owner's track-info fields when loading finishes, then shows dialog 2.
 * Title and description come from the item, and the shoutcast field is cleared.
 */
package com.ElraRia;

final class TrackInfoLoadListener implements TrackInfoListener
{
	private final Audio119459 owner;
	private final AudioItem item;

	TrackInfoLoadListener(final Audio119459 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio119459.clearTrackInfo(owner);
		owner.trackInfoTitle = item.title;

		// Artist, album and year come from the loaded info; a null result still opens the dialog
		// with these three blank.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio119459.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio119459.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
