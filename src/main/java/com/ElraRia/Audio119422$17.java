package com.ElraRia;

/**
 * Fills the track-info fields of Audio119422 from a lookup result and shows dialog 2 in place of
 * dialog 3.
 */
final class Audio119422$17 implements TrackInfoListener
{
	final Audio119422 this$0;
	final AudioItem val$a;

	Audio119422$17(Audio119422 audio119422, AudioItem audioitem)
	{
		this$0 = audio119422;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio119422.access$5300(this$0);
		this$0.trackInfoTitle = val$a.title;
		// A null result still shows the dialog, with blank artist, album and year instead of
		// values left from an earlier item.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio119422.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio119422.access$5500(this$0);
		this$0.showDialog(2);
	}
}
