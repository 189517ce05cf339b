/*
 * Receives the download outcome for one Audio119303 item. A result is forwarded with its item to
 * showTrackInfo. On an error, the URL is stored in lastBadUrl only for URL and connection
 * failures.
 */
package com.ElraRia;

/**
 * Download listener for one track. It shows the result and remembers a URL that ended in certain
 * states.
 */
final class Audio119303_DownloadListener implements Downloader.DownloadListener {
	final Audio119303 activity;

	final AudioItem item;

	Audio119303_DownloadListener(Audio119303 activity, AudioItem item) 
	{
	    this.activity = activity;

	    this.item = item;
	}

	// implements DownloadListener
	@Override
	public final void onDownloaded(DownloadResult result)
	{
	    // The item is passed along so the activity can tie the result to the track that asked for
	    // it.
	    activity.showTrackInfo(item, result);
	}
	
	// implements DownloadListener
	@Override
	public final void onError(String url, int state)
	{
	    // Only ERROR_URL and ERROR_CONNECTION record the URL. Every other state is ignored.
	    if (state == Downloader.ERROR_URL || state == Downloader.ERROR_CONNECTION) {
	        activity.lastBadUrl = url;
	    }
	}
}
