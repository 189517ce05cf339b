package com.ElraRia;

final class Audio119287$16 implements Downloader.DownloadListener {
	final Audio119287 audio;
	final AudioItem item;

	Audio119287$16(Audio119287 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String badhtml, int downloadError) {
		// Only codes -3 and -1 record the returned HTML. Other codes leave lastBadUrl as it was.
		if (downloadError == -3
				|| downloadError == -1)
			this.audio.lastBadUrl = badhtml;
	}
}
