/*
 * Runnable that fills the activity's track-info fields from the audio item alone, blanking artist,
 * album, year and shoutcast, then shows dialog 2.
 */
package com.ElraRia;

final class TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio119319 outer;

	TrackInfoFallback(final Audio119319 activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.dismissProgress();
		// The reset runs before the fields are assigned below, whereas TrackInfoLoadListener
		// resets after assigning them.
		outer.resetTrackInfo();

		// use the data from the track to display
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
