package com.ElraRia;

/**
 * Track info listener.
 */
final class Audio119435$16 implements Downloader.DownloadListener {
    Audio119435$16(Audio119435 outer, AudioItem item) {
        this.owner = outer;
        this.item = item;
    }
    
    final Audio119435 owner;
    
    final AudioItem item;
    
    @Override
    public final void onError(String details, int errorCode) {
        // Only the details of these two error codes are kept.
        if (errorCode == -3
                || errorCode == -1) {
            // Each matching error overwrites the previous details. Details of other codes are
            // dropped.
            owner.lastBadUrl = details;
        }
    }
    
    @Override
    public final void onResult(DownloadResult result) {
        // Reports against the item captured when this listener was made.
        owner.showTrackInfo(item, result);
    }
}
