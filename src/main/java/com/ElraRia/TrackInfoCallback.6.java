/*
 * Listener that, once track info arrives, removes dialog 3, fills the owner's track-info fields
 * from the item and the loaded artist, album and year, then shows dialog 2.
 */
package com.ElraRia;

final class TrackInfoCallback
		implements TrackInfoListener {

	TrackInfoCallback(Audio119322 owner0, AudioItem item0) {
		owner = owner0;
		item = item0;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);

		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}

	private final Audio119322 owner;
	private final AudioItem item;
}
