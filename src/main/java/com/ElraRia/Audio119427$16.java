/*
 * Relays download callbacks for one audio item back to the activity that created this listener,
 * holding both as final fields.
 */
package com.ElraRia;

final class Audio119427$16 implements Downloader.DownloadListener {
    final Audio119427 activity;
    final AudioItem item;
    Audio119427$16(final Audio119427 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(final DownloadResult downloadResult) {
        // The captured item is passed along with the result, tying the result to the item this
        // listener was made for.
        Audio119427.access$3300(this.activity, this.item, downloadResult);
    }
    
    @Override
    public final void onResponse(final String lastBadUrl, final int code) {
        // Only codes -3 and -1 store the returned HTML. Other codes leave lastBadUrl unchanged.
        if (code == -3 || code == -1) {
            this.activity.lastBadUrl = lastBadUrl;
        }
    }
}
