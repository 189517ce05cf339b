/*
 * Fills the track info from the item alone, leaving artist, album, year and shoutcast blank, then
 * removes dialog 3 and shows dialog 2. Unlike the listener in Audio119422$17, access$5500 runs
 * here before the fields are set.
 */
package com.ElraRia;

final class Audio119422$18
	implements Runnable
{
	final Audio119422 activity;
	final AudioItem val$a;

	Audio119422$18(Audio119422 audio119422, AudioItem audioitem)
	{
		activity = audio119422;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio119422.access$5300(activity);
		Audio119422.access$5500(activity);
		activity.trackInfoTitle = val$a.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$a.description;
		Audio119422.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
