package com.ElraRia;

final class Audio119293$18 implements Runnable {
	final Audio119293 activity;
	final AudioItem val$item;

	Audio119293$18(Audio119293 activity, AudioItem item) {
		this.activity = activity;
		val$item = item;
	}

	@Override
	public final void run() {
		// Same result as a null track info in the listener, except access$5500 runs before the
		// fields are set, not after.
		activity.removeDialog(3);
		Audio119293.access$5300(activity);
		Audio119293.access$5500(activity);
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		Audio119293.access$5100(activity);
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}
}
