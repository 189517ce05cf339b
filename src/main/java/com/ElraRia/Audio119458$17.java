package com.ElraRia;

/*$anonymous0*/
final class Audio119458$17 implements TrackInfoListener {
	final Audio119458 activity;
	final AudioItem val$item;

	Audio119458$17(Audio119458 paramAudioPlaylist,
			AudioItem paramAudioItem) {
		activity = paramAudioPlaylist;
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
		activity.removeDialog(3);

		// Orientation is saved before the fields change and restored only after they are all set.
		activity.saveOrientationAndDoNotChange();

		activity.trackInfoTitle = val$item.title;
		// When no track info is given, artist, album and year become empty. Title and description
		// always come from the item.
		if (paramTrackInfo != null) {
			activity.trackInfoArtist = paramTrackInfo.artist;
			activity.trackInfoAlbum = paramTrackInfo.album;
			activity.trackInfoYear = paramTrackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;

		// Called only after every trackInfo field is assigned.
		activity.buildTrackInfoText();

		activity.showingTrackInfo = true;

		activity.restoreOrientation();

		// Show the track information as an AlertDialog:
		activity.showDialog(2);
	}
}
