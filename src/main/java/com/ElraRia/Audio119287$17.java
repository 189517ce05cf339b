/*
 * Handles track info for one item by dismissing dialog 3, calling access$5300 and access$5500,
 * filling the track-info fields from the item and the result, and then opening dialog 2.
 */
package com.ElraRia;

final class Audio119287$17 implements TrackInfoListener {
	final Audio119287 audio;
	final AudioItem item;

	Audio119287$17(Audio119287 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this.audio.removeDialog(3);
		Audio119287.access$5300(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year empty rather than null.
		if (trackinfo != null) {
			this.audio.trackInfoArtist = trackinfo.artist;
			this.audio.trackInfoAlbum = trackinfo.album;
			this.audio.trackInfoYear = trackinfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio119287.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		Audio119287.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
