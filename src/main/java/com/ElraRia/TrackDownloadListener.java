package com.ElraRia;

final class TrackDownloadListener implements TrackDownloader.Listener
{

	final Audio119289 owner;
	private final AudioItem item;

	TrackDownloadListener(Audio119289 audio119286, AudioItem item)
	{
		this.owner = audio119286;
		this.item = item;
	}

	@Override
	public final void onResult(TrackDownloadResult result)
	{
		this.owner.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String htm, int statusCode)
	{
		// Only codes -3 and -1 keep the returned HTML in lastBadUrl; every other code is ignored.
		switch (statusCode)
		{
		case -3:
		case -1:

			this.owner.lastBadUrl = htm;
			break;
		}
	}
}
