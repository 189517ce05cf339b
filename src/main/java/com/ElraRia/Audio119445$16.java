/*
 * Download listener for one item: a result shows that item's track info in the owner, and an error
 * with code -3 or -1 stores the message as owner.lastBadUrl.
 */
package com.ElraRia;

final class Audio119445$16 implements Downloader.DownloadListener {
	final Audio119445 owner;
	final AudioItem item;

	Audio119445$16(Audio119445 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		if (code == -3 || code == -1) {
			owner.lastBadUrl = message;
		}
	}
}
