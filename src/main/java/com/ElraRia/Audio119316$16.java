package com.ElraRia;

/**
 * Download listener for one item. A finished download is passed on with that item to
 * showTrackInfo.
 */
final class Audio119316$16 implements Downloader.DownloadListener
{

	Audio119316$16 (Audio119316 audio119316, AudioItem audioitem)
	{
		audio = audio119316;
		item = audioitem;
	}

	final Audio119316 audio;
	final AudioItem item;

	@Override
	public final void onDownloadComplete (DownloadResult downloadresult)
	{
		audio.showTrackInfo (item, downloadresult);
	}

	@Override
	public final void onDownloadStatus (String s, int i)
	{
		// Only status codes -3 and -1 keep the text in lastBadUrl. Other codes are ignored.
		if (i == -3 || i == -1)
			audio.lastBadUrl = s;
	}
}
