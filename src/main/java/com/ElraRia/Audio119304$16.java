package com.ElraRia;

/**
 * Download callbacks bound to one AudioItem.
 */
final class Audio119304$16 implements Downloader.DownloadListener {
	
	// 
	// Declarations and constructor
	// 
	
	final AudioItem item;

	final Audio119304 owner;
	
	Audio119304$16(final Audio119304 owner, final AudioItem item) {
		super();
		
		// initialize the owner
		this.owner = owner;
		
		// initialize the item
		this.item = item;
	}
	
	@Override
	public final void onDownloadResult(DownloadResult downloadResult) {
		this.owner.showTrackInfoDialog(this.item, downloadResult);
	}
	
	@Override
	public final void onDownloadError(String lastBadUrl, int returnValue) {
		// keep the response only for the error codes -3 and -1
		if (
			(returnValue == -3) ||
			(returnValue == -1)
           ) {
			// Other codes leave any earlier stored response unchanged.
			this.owner.lastBadUrl = lastBadUrl;
		}
	}

}
