package com.ElraRia;

final class Audio119275$16 implements Downloader.DownloadListener {

	final AudioItem item;
	final Audio119275 audio;

	Audio119275$16(Audio119275 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onResponse(String s, int i)
	{
		// Only codes -3 and -1 keep the response text. Any other code leaves lastBadUrl as it was.
		if(i == -3 || i == -1)
			audio.lastBadUrl = s;
	}

	@Override
	public final void onDownloadFinished(DownloadResult downloadresult)
	{
		// Completion is passed back to Audio119275 together with the item it belongs to.
		audio.showTrackInfo(item, downloadresult);
	}
}
