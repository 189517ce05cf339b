/*
 * Copies the item's title and description, plus the received artist, album and year, into the
 * owner's fields after removing dialog 3 and stopping timers. It then formats them and marks them
 * showing, and posts the update before showing dialog 2.
 */
package com.ElraRia;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio119321 owner;
	final AudioItem item;

	TrackInfoCallback(final Audio119321 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);

		owner.stopTimers();

		owner.trackInfoTitle = this.item.title;

		// A null trackInfo blanks the artist, album and year fields instead of failing.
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
		owner.trackInfoDescription = this.item.description;

		owner.formatTrackInfo();
		owner.trackInfoShowing = true;

		owner.postUpdate();

		owner.showDialog(2);
	}
}
