package com.ElraRia;

final class Audio119310$16 implements Downloader.DownloadListener {
	final Audio119310 outer;
	final AudioItem item;

	Audio119310$16(Audio119310 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		outer.downloadTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorMsg, int statusCode) {
		// Only statuses -3 and -1 keep the message as lastBadUrl. Other errors are ignored.
		if ((statusCode == -3) || (statusCode == -1))
			outer.lastBadUrl = errorMsg;
	}
}
