package com.ElraRia;

final class TrackDownloadListener implements Downloader.DownloadListener
{
	final Audio119315 instance;
	final AudioItem item;
	
	TrackDownloadListener(Audio119315 instance, AudioItem item)
	{
		this.instance = instance;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadResult result)
	{
		instance.showTrackInfo(item, result);
	}
	
	@Override
	public final void onFailed(String failedReason, int responseCode)
	{
		// Only response codes -3 and -1 keep the failure text in lastBadUrl. Any other failure is
		// ignored.
		if ((responseCode == -3) || (responseCode == -1))
		{
			instance.lastBadUrl = failedReason;
		}
	}
}
