/*
 * When track info arrives for an item, it removes dialog 3, copies title and description from the
 * item and artist, album and year from the info (blank if null), clears the shoutcast field, then
 * shows dialog 2.
 */
package com.ElraRia;

final class Audio119290$17 implements TrackInfoListener {

	final Audio119290 outer;
	final AudioItem item;

	Audio119290$17(Audio119290 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio119290.access$5300(outer);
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
		Audio119290.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio119290.access$5500(outer);
		outer.showDialog(2);
	}
}
