package com.ElraRia;

/*$anonymous0*/
final class Audio119458$18 implements Runnable {
	final Audio119458 activity;
	final AudioItem val$item;

	Audio119458$18(Audio119458 paramAudioPlaylist,
			AudioItem paramAudioItem) {
		activity = paramAudioPlaylist;
		val$item = paramAudioItem;
		return;
	}

	@Override
	public final void run() {
		// Remove the "please wait" dialog, if it's displaying:
		activity.removeDialog(3);
		// The orientation is restored at once, because only item fields and empty strings are set.
		activity.saveOrientationAndDoNotChange();
		activity.restoreOrientation();
		// Same fields as the loaded case, but with no artist, album or year available.
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		activity.buildTrackInfoText();
		activity.showingTrackInfo = true;

		// Show the track information as an AlertDialog:
		activity.showDialog(2);
	}
}
