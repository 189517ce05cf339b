/*
 * Download callback for one Audio119293 track. A successful result goes to the activity's
 * showTrackInfo together with the item. Only URL and connection errors are kept, in lastBadUrl.
 */
package com.ElraRia;

/**
 * download listener for track info dialog size check and display
 */
final class Audio119293_DownloadListener implements Downloader.DownloadListener {
	final Audio119293 activity;
	final AudioItem item;

	/**
	 * Both references are final; one listener serves exactly one item on one activity.
	 */
	Audio119293_DownloadListener(Audio119293 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		// Passes the item with the download result back to the activity.
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int responseCode) {
		// Only ERROR_URL and ERROR_CONNECTION keep the url on the activity; other errors are dropped
		// here.
		if (responseCode == Downloader.ERROR_URL || responseCode == Downloader.ERROR_CONNECTION) {
			activity.lastBadUrl = url;
		}
	}
}
