/*
 * Passes download outcomes for one AudioItem to the enclosing Audio119309: a result goes to
 * showTrackInfo, and errors with code -3 or -1 store the given string as lastBadUrl.
 */
package com.ElraRia;

final class Audio119309$16
implements Downloader.DownloadListener {
    final Audio119309 outer;
    final AudioItem item;

    Audio119309$16(Audio119309 audio119309, AudioItem audioItem) {
        this.outer = audio119309;
        this.item = audioItem;
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadResult) {
        this.outer.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onDownloadError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastBadUrl = html;
        }
    }
}
