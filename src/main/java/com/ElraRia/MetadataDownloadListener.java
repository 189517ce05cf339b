package com.ElraRia;

/**
 * Receives the result of a track info download.
 */
final class MetadataDownloadListener implements Downloader.DownloadListener {
    private final Audio119270 owner;
    private final AudioItem item;

    MetadataDownloadListener(final Audio119270 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult result) {
        this.owner.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadStatus(final String badHtml, final int highestWordCount) {
        // Only these two codes store the HTML on the owner. Any other code leaves lastBadUrl
        // unchanged.
        if (highestWordCount == -3 ||
            highestWordCount == -1) {
            owner.lastBadUrl = badHtml;
        }
    }
}
