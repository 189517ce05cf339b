/*
 * Listener that, once track info for an audio item loads, closes dialog 3 and the progress
 * indicator, fills the activity's track-info fields and shows dialog 2.
 */
package com.ElraRia;

final class TrackInfoLoadListener implements TrackInfoListener {
	final AudioItem item;
	final Audio119319 outer;
	
	TrackInfoLoadListener(final Audio119319 activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info) {
		outer.removeDialog(3);
		outer.dismissProgress();

		// use data from the track to display
		outer.trackInfoTitle = this.item.title;
		// A null info blanks artist, album and year, while title and description always come from
		// the item.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.refreshTrackInfoViews();

		outer.showingTrackInfo = true;
		outer.resetTrackInfo();
		outer.showDialog(2);
	}
}
