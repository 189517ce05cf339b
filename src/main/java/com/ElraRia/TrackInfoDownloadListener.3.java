package com.ElraRia;

/**
 * A completed download is handed to the owner for display. Errors only record the failed page and
 * show nothing.
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener {

	final Audio119440 owner;
	final AudioItem item;

	TrackInfoDownloadListener(final Audio119440 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {

		owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onDownloadError(String html, int error) {

		// keep a copy of the html of the failed attempt for these error codes
		if (-3 == error || -1 == error) {
			owner.lastBadUrl = html;
		}
	}
}
