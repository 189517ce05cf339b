/*
 * Fills the owner's track-info fields from the item and the lookup result, closes dialog 3 and the
 * context menu, then shows dialog 2.
 */
package com.ElraRia;

final class Audio119283$17
	implements TrackInfoListener
{

	final Audio119283 owner;
	final AudioItem item;

	Audio119283$17(Audio119283 audio119283, AudioItem audioitem)
	{
		owner = audio119283;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.closeContextMenu();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so no values from an earlier track remain.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoDescriptionFormatted();
		owner.showingTrackInfo = true;
		owner.enableTrackInfoTabs();
		owner.showDialog(2);
	}
}
