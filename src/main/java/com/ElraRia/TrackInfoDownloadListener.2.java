/*
 * Download listener that passes a finished download with its item to the owner's showTrackInfo,
 * and on failure may record the error text in the owner's lastErrorUrl; other statuses have no
 * effect.
 */
package com.ElraRia;

final class TrackInfoDownloadListener
		implements DownloadListener {

	TrackInfoDownloadListener(Audio119322 owner0, AudioItem item0) {
		owner = owner0;
		item = item0;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String errorHtml, int errorDownloadStatus) {
		// keep the error text only for these two download statuses
		if (errorDownloadStatus == -3 ||
				errorDownloadStatus == -1) {
			owner.lastErrorUrl = errorHtml;
		}
	}

	private final Audio119322 owner;
	private final AudioItem item;
}
