package com.ElraRia;

/**
 * A listener that reports the loaded track info to the main activity when it
 * is finished.
 */
@SuppressWarnings("synthetic-access")
final class TrackInfoCallback implements TrackInfoListener {

	final Audio119311 outer;

	final AudioItem item;

	/**
	 * Construct with the activity and track for which track info is being loaded.
	 *
	 * @param outerActivity The main activity.
	 * @param itemTrack The track for which track info is being loaded.
	 */
	TrackInfoCallback(final Audio119311 outerActivity, final AudioItem itemTrack) {
		outer = outerActivity;
		item = itemTrack;
	}

	/**
	 * A null track info still shows dialog 2, with blank artist, album and year. Title and
	 * description always come from the item.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before the fields are reset and dialog 2 is shown.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.gettingTrackItem = null;
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
