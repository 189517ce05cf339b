/*
 * Runnable that shows the info dialog for the captured AudioItem with only its title and
 * description, setting artist, album, year and the shoutcast field to empty strings; the refresh
 * runs before these fields are set.
 */
package com.ElraRia;

final class Audio119276$18 implements Runnable {
	final Audio119276 activity;

	Audio119276$18(Audio119276 audio119276, AudioItem audioitem) {
		activity = audio119276;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.refreshTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfoTexts();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	final AudioItem item;
}
