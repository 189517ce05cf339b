package com.ElraRia;

final class Audio119438$16 implements Downloader.DownloadListener {
    final Audio119438 activity;
    final com.ElraRia.AudioItem val$item;

    Audio119438$16(Audio119438 audio119438, com.ElraRia.AudioItem audioItem) {
        activity = audio119438;
        val$item = audioItem;
    }

    @Override
    public final void onDownloadResult(com.ElraRia.DownloadResult downloadResult) {
        activity.showTrackInfo(val$item, downloadResult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message as lastBadUrl. Other codes are ignored, and no
        // dialog is changed.
        if (i == -3 || i == -1) {
            activity.lastBadUrl = s;
        }
    }
}
