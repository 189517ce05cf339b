package com.ElraRia;

final class PlaylistLoadListener implements Downloader.DownloadListener
{
	final Audio119285 audio;
	final AudioItem item;
	
	PlaylistLoadListener(Audio119285 activity, AudioItem item)
	{
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result)
	{
		audio.handleDownloadResult(item, result);
	}
	
	@Override
	public final void onResponse(String lastHTMLString, int lastHTTPStatus)
	{
		// Only these two status codes keep the response text; any other leaves audio.lastBadUrl
		// unchanged.
		if (lastHTTPStatus == -3 ||
			lastHTTPStatus == -1)
		{
			audio.lastBadUrl = lastHTMLString;
		}
	}
}
