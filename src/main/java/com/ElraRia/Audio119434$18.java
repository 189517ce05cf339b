package com.ElraRia;

final class Audio119434$18 implements Runnable
{
	final Audio119434 this$0;
	final AudioItem val$a;

	Audio119434$18(Audio119434 this$0, AudioItem item)
	{
		this.this$0 = this$0;
		val$a = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio119434.access$5300(this$0);
		Audio119434.access$5500(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio119434.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
