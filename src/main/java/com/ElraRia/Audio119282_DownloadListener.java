/*
 * Download callback for one Audio119282 track. A finished download is passed with its item to the
 * activity's showTrackInfo. URL and connection errors store the failing URL in the activity's
 * lastBadUrl.
 */
package com.ElraRia;

final class Audio119282_DownloadListener implements Downloader.DownloadListener {
    final Audio119282 audio;
    final AudioItem item;

    Audio119282_DownloadListener(Audio119282 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(DownloadResult result) {
        // The item captured at construction is paired with the result, so the activity knows which
        // track the download belongs to.
        this.audio.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(String url, int code) {
        // Only ERROR_URL and ERROR_CONNECTION record the URL. Any other code leaves lastBadUrl unchanged, and
        // nothing else happens.
        if ((code == Downloader.ERROR_URL) || (code == Downloader.ERROR_CONNECTION)) {
            this.audio.lastBadUrl = url;
        }
    }
}
