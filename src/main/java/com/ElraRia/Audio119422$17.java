/*
 * Receives track info for an item and opens dialog 2 with it after removing dialog 3: title and
 * description come from the item, while artist, album and year come from the result or are left
 * blank when it is null. The shoutcast field is always cleared.
 */
package com.ElraRia;

final class Audio119422$17 implements TrackInfoListener
{
	final Audio119422 activity;
	final AudioItem val$a;

	Audio119422$17(Audio119422 audio119422, AudioItem audioitem)
	{
		activity = audio119422;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audio119422.access$5300(activity);
		activity.trackInfoTitle = val$a.title;
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$a.description;
		Audio119422.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio119422.access$5500(activity);
		activity.showDialog(2);
	}
}
