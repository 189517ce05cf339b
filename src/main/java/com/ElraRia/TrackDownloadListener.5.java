/*
 * Hands a finished download result, with its item, to owner.afterGetInfo; an error status of -3 or
 * -1 records the URL in owner.lastBadUrl, and any other status is ignored.
 */
package com.ElraRia;

final class TrackDownloadListener implements Downloader.DownloadListener {

	final Audio119321 owner;
	final AudioItem item;

	TrackDownloadListener(final Audio119321 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(final DownloadResult result) {
		owner.afterGetInfo(item, result);
	}

	@Override
	public final void onDownloadError(final String url, final int status) {
		switch (status) {
			case -3:
			case -1:
				owner.lastBadUrl = url;
				break;
			default:
				break;
		}
	}

}
