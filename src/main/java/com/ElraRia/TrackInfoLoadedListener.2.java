package com.ElraRia;

final class TrackInfoLoadedListener implements TrackInfoListener {

	final Audio119440 owner;
	final AudioItem item;

	TrackInfoLoadedListener(final Audio119440 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo ti) {

		// make sure to update track info dialog
		owner.removeDialog(3);
		// Fields are reset before being set from this item, so nothing from a previous track
		// remains.
		owner.resetTrackInfo();
		owner.trackTitle = this.item.title;
		if (null != ti) {
			owner.trackArtist = ti.artist;
			owner.trackAlbum = ti.album;
			owner.trackYear = ti.year;
		}
		else {
			// Without loaded info, artist, album and year are blank, not left over from earlier.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackDescription = this.item.description;
		owner.updateTrackInfoViews();

		// indicate that track info is now visible
		owner.trackInfoVisible = true;

		// Refreshed after the fields and trackInfoVisible are set.
		owner.refreshTrackInfoDialog();

		// show the track info dialog
		owner.showDialog(2);


	}

}
