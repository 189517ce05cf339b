package com.ElraRia;

final class DownloadCallback implements DownloadListener {
    final Audio119296 audio;
    final AudioItem   item;

    DownloadCallback(Audio119296 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
    }

    public final void onResult(DownloadResult result) {
        this.audio.showTrackInfo(this.item, result);
    }

    public final void onError(String message, int status) {
	    // Only statuses -3 and -1 keep the message in lastBadUrl. Other errors are ignored.
	    if ((status == -3) || (status == -1)) {
	        this.audio.lastBadUrl = message;
    	}
    }
}
