package com.ElraRia;

// Passes the downloaded track info on to the activity.
final class Audio119430$16
implements Downloader.DownloadListener
{
	final AudioItem item;
	final Audio119430 activity;

	Audio119430$16(Audio119430 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		// Passes on the item captured when this listener was built.
		activity.showTrackInfo(item, result);
	}

	/*
	 * Remembers the source of a failed download for the error codes -3 and -1.
	 */
	@Override
	public final void onDownloadError(String url, int responseCode) {
		// Any other code is ignored. Each matching error overwrites the url kept from an earlier
		// one.
		if ( responseCode == -3 ||
			 responseCode == -1 ) {
			activity.lastBadUrl = url;
		}				
	}
}
