/*
 * Download callback tied to one item: it hands a finished download to the owner along with that
 * item, and records the failure text only for flags -3 and -1.
 */
package com.ElraRia;

final class Audio119283$16
	implements Downloader.DownloadListener
{

	final Audio119283 owner;
	final AudioItem item;

	Audio119283$16(Audio119283 audio119283, AudioItem audioitem)
	{
		owner = audio119283;
		item = audioitem;
	}

	@Override //from interface DownloadListener
	public final void onDownloaded(DownloadResult downloadresult)
	{
		owner.handleDownloadResult(item, downloadresult);
	}

	@Override //from interface DownloadListener
	public final void onDownloadFailed(String bad_html, int which_flag)
	{
		if (which_flag == -3 || which_flag == -1)
		{
			owner.lastBadUrl = bad_html;
		}
	}
}
