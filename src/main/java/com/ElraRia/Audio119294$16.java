/*
 * Passes a finished download for one item to the outer showTrackInfo, and records the data chunk
 * as lastBadUrl when bytesRead is -3 or -1.
 */
package com.ElraRia;

final class Audio119294$16 implements Downloader.DownloadListener {

	/*ctor*/ Audio119294$16(Audio119294 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	private final Audio119294 outer;
	private final AudioItem item;

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{ 
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadData(String dataChunk, int bytesRead)
	{ 
		if (bytesRead == -3 || bytesRead == -1) {
			outer.lastBadUrl = dataChunk;
		}
	}
}
