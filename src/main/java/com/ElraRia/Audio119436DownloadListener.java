/*
 * A download callback for one track. A finished result is passed to the activity's showTrackInfo,
 * and status codes -3 and -1 store the returned string as lastBadUrl.
 */
package com.ElraRia;

final class Audio119436DownloadListener implements Downloader.DownloadListener
{
	final Audio119436 activity;
	final AudioItem item;
	
	Audio119436DownloadListener(final Audio119436 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult downloadResult)
	{
		activity.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onResponse(final String html, final int httpStatusCode)
	{
		// Any other status code is ignored.
		if (httpStatusCode == -3 || httpStatusCode == -1)
		{
			activity.lastBadUrl = html;
		}
	}
}
