package com.ElraRia;

/**
 * Each listener is bound to one item, and results are shown for that item.
 */
final class AudioItemDownloadListener implements Downloader.DownloadListener {
    final Audio119291 audio;
    final AudioItem item;

    AudioItemDownloadListener(Audio119291 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Passes the download result on to the activity.
     */
    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        audio.showTrackInfo(item, downloadResult);
    }

    /**
     * Called when the download fails.
     */
    @Override
    public final void onFailure(String html, int httpResponseCode) {
        // Every other failure code is ignored. Each matching failure replaces the previously kept
        // html.
        if (httpResponseCode == -3 || httpResponseCode == -1) {
            // only the responses of these two codes are kept
            audio.lastBad7Html = html;
        }
    }
}
