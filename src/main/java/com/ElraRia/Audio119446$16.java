/*
 * Download callback bound to one activity and audio item: a result is passed to showTrackInfo for
 * that item, and errors only record the returned text for codes -1 and -3.
 */
package com.ElraRia;

final class Audio119446$16 implements Downloader.DownloadListener {
    final Audio119446 activity;
    final AudioItem item;

    Audio119446$16(Audio119446 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        activity.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Codes -1 and -3 keep the returned text in lastBadUrl. -2 and any other code are
        // dropped.
        switch (i) {
            case -3:
            case -1:
                activity.lastBadUrl = str;
                return;
            case -2:
            default:
                return;
        }
    }
}
