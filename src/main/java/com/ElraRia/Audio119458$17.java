package com.ElraRia;

/*$anonymous0*/
final class Audio119458$17 implements TrackInfoListener {
	final Audio119458 this$0;
	final AudioItem val$item;

	Audio119458$17(Audio119458 paramAudioPlaylist,
			AudioItem paramAudioItem) {
		this$0 = paramAudioPlaylist;
		val$item = paramAudioItem;
		return;
	}

	/**
	 * Called when the track information has been loaded.
	 * 
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {
		// Remove the "please wait" dialog, if it's displaying:
		this$0.removeDialog(3);

		// Orientation is saved before the fields change and restored only after they are all set.
		this$0.saveOrientationAndDoNotChange();

		this$0.trackInfoTitle = val$item.title;
		// When no track info is given, artist, album and year become empty. Title and description
		// always come from the item.
		if (paramTrackInfo != null) {
			this$0.trackInfoArtist = paramTrackInfo.artist;
			this$0.trackInfoAlbum = paramTrackInfo.album;
			this$0.trackInfoYear = paramTrackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		// Called only after every trackInfo field is assigned.
		this$0.buildTrackInfoText();

		this$0.showingTrackInfo = true;

		this$0.restoreOrientation();

		// Show the track information as an AlertDialog:
		this$0.showDialog(2);
	}
}
