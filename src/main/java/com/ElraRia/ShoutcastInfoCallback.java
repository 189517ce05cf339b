/*
 * Passes a Downloader's answer for one AudioItem back to Audio119311. A downloaded result goes to
 * showTrackInfo together with the item this callback was made for, and some errors leave their URL
 * in lastBadUrl.
 */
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
		// Only ERROR_URL and ERROR_CONNECTION record the URL in lastBadUrl; other codes are ignored.
		if ((errCode == Downloader.ERROR_URL) ||
				(errCode == Downloader.ERROR_CONNECTION)) {
			outer.lastBadUrl = url;
		}
	}
}
