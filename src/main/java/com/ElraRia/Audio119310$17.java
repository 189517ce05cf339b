/*
 * Takes the track info for one AudioItem, closes dialog 3, stops the track-info handler, and shows
 * dialog 2 with the item's title and description plus artist, album and year.
 */
package com.ElraRia;

final class Audio119310$17 implements TrackInfoListener {
	final Audio119310 outer;
	final AudioItem item;

	Audio119310$17(Audio119310 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.cancelTrackInfoHandler();
		outer.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty.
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
		outer.setTrackInfoMessageStrings();
		outer.showingTrackInfo = true;
		outer.clearRequestedDialogs();
		outer.showDialog(2);
	}
}
