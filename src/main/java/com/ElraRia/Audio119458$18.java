package com.ElraRia;

/*$anonymous0*/
final class Audio119458$18 implements Runnable {
	final Audio119458 this$0;
	final AudioItem val$item;

	Audio119458$18(Audio119458 paramAudioPlaylist,
			AudioItem paramAudioItem) {
		this$0 = paramAudioPlaylist;
		val$item = paramAudioItem;
		return;
	}

	@Override
	public final void run() {
		// Remove the "please wait" dialog, if it's displaying:
		this$0.removeDialog(3);
		// The orientation is restored at once, because only item fields and empty strings are set.
		this$0.saveOrientationAndDoNotChange();
		this$0.restoreOrientation();
		// Same fields as the loaded case, but with no artist, album or year available.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.buildTrackInfoText();
		this$0.showingTrackInfo = true;

		// Show the track information as an AlertDialog:
		this$0.showDialog(2);
	}
}
