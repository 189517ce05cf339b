/*
 * Fills the Audio119317 track-info fields from the AudioItem's title and description only, with
 * artist, album, year and shoutcast left empty. It removes dialog 3 first, then binds the views,
 * marks track info as showing and shows dialog 2.
 */
package com.ElraRia;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio119317 audio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio119317 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.refreshTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.bindTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
