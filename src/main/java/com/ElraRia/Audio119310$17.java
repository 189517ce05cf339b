package com.ElraRia;

final class Audio119310$17 implements TrackInfoListener {
	final Audio119310 this$0;
	final AudioItem item;

	Audio119310$17(Audio119310 activity, AudioItem item) {
		this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so the two never stay open together.
		this$0.removeDialog(3);
		this$0.cancelTrackInfoHandler();
		this$0.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			// Without track info, these fields become empty strings rather than null.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		// All fields are filled before the message strings are built and dialog 2 is shown.
		this$0.setTrackInfoMessageStrings();
		this$0.showingTrackInfo = true;
		this$0.clearRequestedDialogs();
		this$0.showDialog(2);
	}
}
