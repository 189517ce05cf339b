package com.ElraRia;

/**
 * Shows only the item's title and description; refreshTrackInfo runs before the fields are set
 * here.
 */
final class Audio119276$18 implements Runnable {
	final Audio119276 this$0;

	Audio119276$18(Audio119276 audio119276, AudioItem audioitem) {
		this$0 = audio119276;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.refreshTrackInfo();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.applyTrackInfoTexts();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	final AudioItem item;
}
