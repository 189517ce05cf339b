/*
 * Download listener tied to one AudioItem: it passes a result to the outer Audio119443's
 * showTrackInfo, and for error codes -3 and -1 it keeps the error message in lastBadUrl, ignoring
 * other codes.
 */
package com.ElraRia;

final class Audio119443_16 implements Downloader.DownloadListener {
	final Audio119443 outer;
	final AudioItem item;

	Audio119443_16(Audio119443 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String errorMessage, int errorCode) {
		// Remember the message for these error codes.
		if (errorCode == -3
			|| errorCode == -1) {
			outer.lastBadUrl = errorMessage;
		}
	}

}
