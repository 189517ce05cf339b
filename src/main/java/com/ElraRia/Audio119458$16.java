package com.ElraRia;

/*$anonymous0*/
final class Audio119458$16 implements Downloader.DownloadListener {
	final Audio119458 activity;
	final AudioItem val$item;

	Audio119458$16(Audio119458 paramAudioPlaylist,
			AudioItem paramAudioItem) {
		activity = paramAudioPlaylist;
		val$item = paramAudioItem;
		return;
	}

	/**
	 * Called when the download is complete.
	 * 
	 */
	@Override
	public final void onDownloadComplete(DownloadResult paramDownloadResult) {
		// Fills the track fields for the item captured when this listener was created.
		activity.populateTrackInfoFields(val$item, paramDownloadResult);
		return;
	}

	/**
	 * Called when the download fails; keeps the string for error codes -3 and -1.
	 * 
	 */
	@Override
	public final void onDownloadError(String paramString, int paramInt) {
		// Only codes -3 and -1 keep the text. Any other code leaves lastBadUrl unchanged.
		if (paramInt == -3 || paramInt == -1) {
			activity.lastBadUrl = paramString;
		}
		return;
	}
}
