package com.ElraRia;

final class Audio119434$17
	implements TrackInfoListener
{
	final Audio119434 this$0;
	final AudioItem val$a;

	Audio119434$17(Audio119434 activity, AudioItem item)
	{
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this$0.removeDialog(3);
		Audio119434.access$5300(this$0);
		this$0.trackInfoTitle = val$a.title;
		// Without track info, artist, album and year are blanked. Title and description always
		// come from the item.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Cleared on every call so nothing from an earlier track remains.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio119434.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio119434.access$5500(this$0);
		this$0.showDialog(2);
	}
}
