package com.ElraRia;

/**
 * Passes the download result on to Audio119422 together with the item given at construction.
 */
final class Audio119422$16 implements Downloader.DownloadListener
{
	final Audio119422 activity;
	final AudioItem val$a;

	Audio119422$16(Audio119422 audio119422, AudioItem audioitem)
	{
		activity = audio119422;
		val$a = audioitem;
	}

	@Override
	public final void onResult(DownloadResult downloadresult)
	{
		activity.showTrackInfo(val$a, downloadresult);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only statuses -3 and -1 keep the page text in lastBadPageUrl. Other statuses are
		// ignored.
		if (i == -3 || i == -1)
		{
			activity.lastBadPageUrl = s;
		}
	}
}
