/*
 * Handles track info loaded for one AudioItem. It removes dialog 3 and resets the track-info
 * state, then takes the title and description from the item and the artist, album and year from
 * the TrackInfo. Those three are empty strings when the info is null. Finally it binds the views,
 * refreshes and shows dialog 2.
 */
package com.ElraRia;

final class TrackInfoListenerImpl implements TrackInfoListener {

	final Audio119317 audio;
	final AudioItem item;
	
	TrackInfoListenerImpl(Audio119317 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.trackInfoTitle = item.title;
		if(info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.bindTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoDialog();
		audio.showDialog(2);
	}
	
}
