/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and shoutcast left empty.
 */
package com.ElraRia;

final class ShowTrackInfoRunnable implements Runnable {
	private final Audio119437 audio;
	private final AudioItem item;
	ShowTrackInfoRunnable(Audio119437 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		// Here clearTrackInfo runs before the fields are set, while ShowTrackInfoListener calls it
		// after.
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDisplay();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
