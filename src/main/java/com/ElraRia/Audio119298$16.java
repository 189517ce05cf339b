package com.ElraRia;

final class Audio119298$16 implements Downloader.DownloadListener {
	
	final Audio119298		  activity;
	final AudioItem audioItem;
	
	Audio119298$16(Audio119298 mainactivity,  AudioItem item) {
		this.activity	  = mainactivity;
		this.audioItem = item;
		}
	
	@Override
	public final void onDownloaded(DownloadResult result) {
		activity.showTrackInfoDialog(audioItem, result);
		}
	
	@Override
	public final void onError(String message, int accuracyLevel) {
		// Only accuracy levels -3 and -1 record the message in lastBadUrl; other errors are
		// ignored here.
		if (accuracyLevel == -3 || accuracyLevel == -1) {
			this.activity.lastBadUrl = message;
			}
		}
	
}
