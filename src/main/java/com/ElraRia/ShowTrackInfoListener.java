/*
 * Receives retrieved track info, fills the activity's track-info fields from it and from the audio
 * item, then removes dialog 3, stops the refresh animation and shows dialog 2.
 */
package com.ElraRia;

/**
 * Shows the track info dialog once the track info has been retrieved
 *
 */
final class ShowTrackInfoListener implements TrackInfoListener {
	private final Audio119437 audio;
	private final AudioItem item;
	ShowTrackInfoListener(Audio119437 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo == null) {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		else {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDisplay();
		audio.showingTrackInfo = true;
		audio.clearTrackInfo();
		audio.showDialog(2);
	}
}
