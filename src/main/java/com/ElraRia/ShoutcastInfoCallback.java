package com.ElraRia;

@SuppressWarnings("synthetic-access")
final class ShoutcastInfoCallback implements Downloader.DownloadListener {
	final Audio119311 outer;
	final AudioItem item;

	ShoutcastInfoCallback(Audio119311 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int errCode) {
		// Only error codes -3 and -1 record the URL in lastBadUrl; other codes are ignored.
		if ((errCode == -3) ||
				(errCode == -1)) {
			outer.lastBadUrl = url;
		}
	}
}
