/*
 * Shows the track details that were looked up for an item: it removes dialog 3, fills the
 * activity's track info fields from the item and the result, using empty strings when the result
 * is null, marks track info as showing, then shows dialog 2.
 */
package com.ElraRia;

final class Audio119279$17 implements TrackInfoListener {
	Audio119279$17(final Audio119279 activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio119279.access$5300(outer);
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
		Audio119279.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio119279.access$5500(outer);
		outer.showDialog(2);
	}
	final Audio119279 outer;
	final AudioItem item;
}
