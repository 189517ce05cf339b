package com.ElraRia;

/** Listener for the download of a track's info */
final class DownloadTrackInfoListener implements Downloader.DownloadListener {
	private final Audio119437 audio;
	private final AudioItem item;

	DownloadTrackInfoListener(Audio119437 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		// This delegates to the static showTrackInfo with the activity and item captured at
		// construction.
		Audio119437.showTrackInfo(audio, item, result);
	}

	@Override
	public final void onHtmlParsed(String htmlDoc, int objectCode) {
		// keep the document for the codes -3 and -1
		if (objectCode == -3
				|| objectCode == -1) {
			// Only the latest such document is kept, and each one replaces the previous.
			audio.lastBadUrl = htmlDoc;
		}
	}
}
