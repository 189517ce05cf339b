package com.ElraRia;

final class DownloadCallback implements Downloader.DownloadListener {
    final Audio119447 outer;
    final AudioItem item;

    DownloadCallback(Audio119447 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        Audio119447.showTrackInfo(outer, item, result);
    }

    @Override
    public final void onError(final String productName, final int errorType) {
        // Only error types -3 and -1 record the product name in lastBadUrl; any other error is
        // ignored.
        if (errorType == -3 || errorType == -1) {
            outer.lastBadUrl = productName;
        }
    }
}
