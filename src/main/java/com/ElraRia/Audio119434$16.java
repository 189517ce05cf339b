package com.ElraRia;

final class Audio119434$16 implements Downloader.DownloadListener
{
	final Audio119434 outer;
	final AudioItem val$a;

	Audio119434$16(Audio119434 activity, AudioItem item)
	{
		outer = activity;
		val$a = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result)
	{
		outer.showTrackInfo(val$a, result);
	}

	@Override
	public final void onDownloadFailed(String url, int code)
	{
		// Only codes -3 and -1 record the URL in lastBadUrl. Other failures are ignored.
		if ((code == -3)
		|| (code == -1))
		{ outer.lastBadUrl = url; }
	}
}
