/*
 * Download listener for one track. On completion it hands the result to the outer showTrackInfo.
 * On error code -3 or -1 it records the content as the outer lastBadUrl.
 */
package com.ElraRia;

final class Audio119284$16 implements Downloader.DownloadListener {

	final Audio119284 outer;
	final AudioItem item;

	Audio119284$16(Audio119284 audio, AudioItem item) {
		super();
		outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onComplete(DownloadResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String content, int errorCode) {
		if (errorCode == -3 || errorCode == -1) { 
			outer.lastBadUrl = content;
		}
	}

}
