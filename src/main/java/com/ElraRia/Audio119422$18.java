package com.ElraRia;

/**
 * Shows dialog 2 with only the title and description. Artist, album, year and shoutcast are
 * cleared so no earlier values remain.
 */
final class Audio119422$18
	implements Runnable
{
	final Audio119422 this$0;
	final AudioItem val$a;

	Audio119422$18(Audio119422 audio119422, AudioItem audioitem)
	{
		this$0 = audio119422;
		val$a = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio119422.access$5300(this$0);
		Audio119422.access$5500(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio119422.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
