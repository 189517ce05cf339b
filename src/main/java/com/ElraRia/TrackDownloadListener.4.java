/*
 * Routes download results for one audio item to the activity: success shows its track info, and
 * selected error codes record the returned html.
 */
package com.ElraRia;

final class TrackDownloadListener implements DownloadListener {
	final AudioItem item;
	final Audio119319 outer;

	TrackDownloadListener(final Audio119319 activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final DownloadResult result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String html, final int error) {
		// remember the html for these error codes
		if (error == -3 || error == -1) {
			// Any other error code leaves lastBadUrl unchanged.
			this.outer.lastBadUrl = html;
		}
	}
}
