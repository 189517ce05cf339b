package com.ElraRia;

final class Audio119276$17 implements TrackInfoListener {
	final Audio119276 this$0;

	Audio119276$17(Audio119276 audio119276, AudioItem audioitem) {
		this$0 = audio119276;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 opens; a null trackinfo still shows the item's title
		// and description, with artist, album and year blank.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = item.title;
		if (trackinfo == null) {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		} else {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.applyTrackInfoTexts();
		this$0.showingTrackInfo = true;
		this$0.refreshTrackInfo();
		this$0.showDialog(2);
	}
	final AudioItem item;
}
