package com.ElraRia;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {

	final Audio119317 audio;
	final AudioItem item;
	
	TrackInfoDownloadListener(Audio119317 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String retrievedMetadata, int state) {
		// Only states -3 and -1 keep the retrieved text in lastBadUrl. All other error states are
		// ignored.
		if(state == -3 || state == -1)
			audio.lastBadUrl = retrievedMetadata;
	}
	
}
