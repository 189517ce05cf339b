/*
 * Download listener for one activity and audio item: a finished download shows that item's track
 * info with the result, and status code -3 or -1 stores the given html string as the activity's
 * lastBadUrl.
 */
package com.ElraRia;

final class Audio119323$16 implements Downloader.DownloadListener {
    final Audio119323 activity;
    final AudioItem val$a;

    Audio119323$16(Audio119323 audio, AudioItem item) {
        activity = audio;
        val$a = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        activity.showTrackInfo(val$a, result);
    }

    @Override
    public final void onStatus(String html, int statusCode) {
        if ((statusCode != -3) && (statusCode != -1)) {
            return;
        }
        activity.lastBadUrl = html;
    }
}
