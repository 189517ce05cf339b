package com.ElraRia;

final class Audio119434$16 implements MetadataTask.DownloadListener
{
	final Audio119434 this$0;
	final AudioItem val$a;

	Audio119434$16(Audio119434 activity, AudioItem item)
	{
		this$0 = activity;
		val$a = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result)
	{
		Audio119434.access$3300(this$0, val$a, result);
	}

	@Override
	public final void onDownloadFailed(String url, int code)
	{
		// Only codes -3 and -1 record the URL in lastBadUrl. Other failures are ignored.
		if ((code == -3)
		|| (code == -1))
		{ this$0.lastBadUrl = url; }
	}
}
