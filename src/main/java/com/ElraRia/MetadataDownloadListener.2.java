/*
 * A download callback for one AudioItem: a finished download is handed to the owner to show as
 * track info, and a failure only records the URL on the owner.
 */
package com.ElraRia;

final class MetadataDownloadListener implements Downloader.DownloadListener {
    final Audio119292 owner;
    final AudioItem item;
    
    MetadataDownloadListener(Audio119292 owner, AudioItem item) {
        this.owner = owner; this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadError(String url, int errorCode) {
        // only error codes -3 and -1 record the URL
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadUrl = url;
        }
    }
}
