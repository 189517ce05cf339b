/*
 * Fills the activity's track-info fields for the captured AudioItem from a looked-up TrackInfo,
 * then refreshes and shows the info dialog, keeping the item's own title and description.
 */
package com.ElraRia;

final class Audio119276$17 implements TrackInfoListener {
	final Audio119276 activity;

	Audio119276$17(Audio119276 audio119276, AudioItem audioitem) {
		activity = audio119276;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null lookup result sets artist, album and year to empty strings, so later code reads
		// blanks rather than null or values left from an earlier track.
		if (trackinfo == null) {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		} else {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfoTexts();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfo();
		activity.showDialog(2);
	}
	final AudioItem item;
}
