/*
 * Track-info callback for one item: it removes dialog 3, resets and refills the outer activity's
 * track-info fields, and shows dialog 2. The item gives the title and description, and artist,
 * album and year come from trackInfo, or are empty when it is null.
 */
package com.ElraRia;

final class Audio119443_17 implements TrackInfoListener {
	final Audio119443 outer;
	final private AudioItem item;

	Audio119443_17(Audio119443 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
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
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

}
