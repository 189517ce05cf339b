package com.ElraRia;

/**
 * Download listener for one item; on completion, the outer activity receives both the item and the
 * result.
 */
final class Audio119279$16 implements Downloader.DownloadListener {
	Audio119279$16(Audio119279 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		outer.showTrackInfo(item, result);
	}
	@Override
	public final void onResponse(String httpResponseHeaderText, int responseCode) {
		// Only codes -3 and -1 store the header text in lastBadUrl; other codes leave it as it
		// was.
		if (responseCode == -3 || responseCode == -1)
			outer.lastBadUrl = httpResponseHeaderText;
	}
	final Audio119279 outer;
	final AudioItem item;
}
