/*
 * A Runnable that shows track info using only the item's title and description. It clears dialog
 * 3, blanks the artist, album, year and shoutcast fields, marks info as showing, and opens dialog
 * 2.
 */
package com.ElraRia;

final class Audio119436ShowInfoTask implements Runnable
{
	final Audio119436 activity;
	final AudioItem item;

	Audio119436ShowInfoTask(final Audio119436 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Both activity helpers run here, before any field is filled in.
		Audio119436.access$5300(activity);
		Audio119436.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio119436.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
