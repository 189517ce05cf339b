package com.ElraRia;

/**
 * Listener for a metadata download tied to one item; a result shows track info for that item.
 */
final class Audio119276$16 implements Downloader.DownloadListener {
	final Audio119276 activity;

	Audio119276$16(Audio119276 audio119276, AudioItem audioitem) {
		activity = audio119276;
		item = audioitem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}
	final AudioItem item;

	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 keep the message in lastBadUrl; other error codes are ignored.
		if (i == -3 || i == -1)
			activity.lastBadUrl = s;
	}
}
