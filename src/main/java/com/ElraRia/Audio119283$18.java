/*
 * Shows track info without a lookup result: the title and description come from the item, the
 * other fields are blanked, and dialog 2 is opened.
 */
package com.ElraRia;

final class Audio119283$18
	implements Runnable
{

	final Audio119283 owner;
	final AudioItem item;

	Audio119283$18(Audio119283 audio119283, AudioItem audioitem)
	{
		owner = audio119283;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.closeContextMenu();
		owner.enableTrackInfoTabs();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.setTrackInfoDescriptionFormatted();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
