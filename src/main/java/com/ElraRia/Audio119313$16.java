/*
 * Download callback for one activity and audio item. A success passes the item and result to the
 * activity's handleDownloadResult, and failure codes -3 or -1 store the html argument in
 * lastBadUrl.
 */
package com.ElraRia;

final class Audio119313$16 implements Downloader.DownloadListener {
	final Audio119313 activity;
	final AudioItem item;
	Audio119313$16(Audio119313 outerClass, AudioItem audioItem_arg) {
	    super();
	    activity = outerClass; item = audioItem_arg;
	}

	@Override
	public void onDownloaded(DownloadResult result) {
		activity.handleDownloadResult(item, result);
	}

	@Override
	public void onFailed(String html, int failureCode) {
		// Any other failure code is ignored.
		if (failureCode == -3 ||
				failureCode == -1) {
			activity.lastBadUrl = html;
		}
	}
	
}
