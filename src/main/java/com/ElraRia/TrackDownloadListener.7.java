/*
 * Download callback for one track: a finished result goes with the item to
 * Audio119459.showTrackInfo.
 */
package com.ElraRia;

final class TrackDownloadListener implements Downloader.DownloadListener
{
	private final Audio119459 owner;
	private final AudioItem item;

	TrackDownloadListener(final Audio119459 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final DownloadResult result)
	{
		Audio119459.showTrackInfo(owner, item, result);
	}

	@Override
	public final void onError(final String error, final int resultCode)
	{
		// Only these two codes record the error string as the owner's lastBadUrl; other errors are
		// ignored.
		if ((resultCode == -3) || (resultCode == -1))
		{
			owner.lastBadUrl = error;
		}
	}
}
