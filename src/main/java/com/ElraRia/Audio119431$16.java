package com.ElraRia;

final class Audio119431$16 implements Downloader.DownloadListener
{
	final Audio119431 audio;
	final AudioItem item;
	Audio119431$16( Audio119431 localAudio,
		AudioItem localAudioItem )
	{
		audio=localAudio;
		item=localAudioItem;
	}
	
/**
 * The download result goes straight to showTrackInfo for this item.
 */
@Override
public void onMetadataDownloaded(DownloadResult result){
	audio.showTrackInfo(item, result);
}

/**
 * Other error codes are dropped, and any message already stored is kept.
 */
@Override
public void onMetadataError(String msg, int errorCode)
{
	// Only connection and URL errors keep their message for later display.
	if(errorCode == -3 || errorCode == -1)
		audio.trackInfoErrorMessage = msg;
}
}
