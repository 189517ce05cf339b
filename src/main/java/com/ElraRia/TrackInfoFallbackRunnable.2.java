package com.ElraRia;

/**
 * Shows track info built only from the item, with artist, album, year and comment blank.
 */
final class TrackInfoFallbackRunnable implements Runnable {

	final Audio119440 owner;
	final AudioItem item;

	TrackInfoFallbackRunnable(final Audio119440 owner, final AudioItem item) {
	this.owner = owner;
	this.item = item;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		owner.resetTrackInfo();
		// This refresh runs before the item's fields are assigned below.
		owner.refreshTrackInfoDialog();

		// show only the item's own title and description as track info
		owner.trackTitle = this.item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackDescription = this.item.description;
		owner.updateTrackInfoViews();

		// indicate that track info is now visible
		owner.trackInfoVisible = true;

		// show the track info dialog
		owner.showDialog(2);
	}
}
