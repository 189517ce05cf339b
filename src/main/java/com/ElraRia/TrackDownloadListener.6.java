/*
 * Forwards download callbacks for one audio item to the activity.
 */
package com.ElraRia;

final class TrackDownloadListener implements Downloader.DownloadListener
{
	final AudioItem item;
	final Audio119444 outer;
	
	TrackDownloadListener(Audio119444 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		outer.onTrackDownloaded(item, result);
	}

	@Override
	public final void onResponse(String response, int code)
	{
		// Only codes -3 and -1 keep the response as lastBadUrl; others are dropped.
		if ((code == -3) || (code == -1))
			outer.lastBadUrl = response;
	}
}
