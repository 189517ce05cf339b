/*
 * Download listener tied to one Audio119290 activity and AudioItem; completion is passed on
 * through access$3300, and a result of -3 or -1 stores the response contents as the activity's
 * lastBadUrl.
 */
package com.ElraRia;

final class Audio119290$16 implements Downloader.DownloadListener {
	
	final Audio119290 outer;
	final AudioItem item;
	
	Audio119290$16(Audio119290 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadResult) {
		Audio119290.access$3300(outer, item, downloadResult);
	}

	@Override
	public final void onResponse(String contents, int result) {
		if ((result == -3) || (result == -1)) {
			outer.lastBadUrl = contents;
		}
	}
}
