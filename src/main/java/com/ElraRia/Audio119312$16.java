package com.ElraRia;

/**
 * Download callback bound to one activity and item. A finished download is handed back together
 * with that item.
 */
final class Audio119312$16 implements Downloader.DownloadListener {
    
	final Audio119312 audio;
    final AudioItem item;

    Audio119312$16(Audio119312 paramAudio119312, AudioItem paramAudioItem) {
        this.audio = paramAudio119312;
        this.item = paramAudioItem;
    }
    
    /**
     * Called when a download has finished
     * @param result
     */
    @Override
    public final void onDownloaded(DownloadResult result) {
    	this.audio.showTrackInfo(this.item, result);
    }
    
    /**
     * Called when a download fails
     */
    @Override
    public final void onDownloadError(String message, int statusCode) {
    	// Keep the message only for these two status codes
    	if(statusCode == -3 ||
    			statusCode == -1) {
    		// Any other status code leaves lastBadUrl unchanged.
    		this.audio.lastBadUrl = message;
    	}
    }

}
