/*
 * Fills the track-info fields with only the item's title and description, blanks the rest, flags
 * track info as showing and opens dialog 2 after dismissing dialog 3.
 */
package com.ElraRia;

final class Audio119287$18 implements Runnable {
	final Audio119287 audio;
	final AudioItem item;

	Audio119287$18(Audio119287 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio119287.access$5300(this.audio);
		Audio119287.access$5500(this.audio);
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio119287.access$5100(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
