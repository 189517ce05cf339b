/*
 * Download listener for one activity and audio item: events -1 and -3 store the source id as the
 * activity's lastBadUrl, and the final result goes back to the activity together with the item.
 */
package com.ElraRia;

final class Audio119305$16
		implements Downloader.DownloadListener {
	
	Audio119305$16(final Audio119305 activity, AudioItem audioItem)
	{
		this.activity = activity;
		item = audioItem;
	}
	
	@Override
	public void onEvent(String sourceId, int eventType)
	{
		// Only event types -1 and -3 record sourceId in lastBadUrl. Others are ignored.
		if (eventType == -1 || eventType == -3)
		{
			this.activity.lastBadUrl = sourceId;
		}
	}

	@Override
	public void onResult(DownloadResult result)
	{
		this.activity.handleDownloadResult(item, result);
	}
	
	final Audio119305 activity;
	final AudioItem item;

}
