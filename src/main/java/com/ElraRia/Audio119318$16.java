package com.ElraRia;

final class Audio119318$16 implements Downloader.DownloadListener {

    final Audio119318 owner;
    final AudioItem item;

    Audio119318$16(Audio119318 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        owner.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onDownloadStatus(String s, int i) {
        // Only statuses -3 and -1 keep the accompanying text in lastBadUrl; other statuses are
        // ignored.
        if (i == -3 || i == -1) {
            owner.lastBadUrl = s;
        }
    }
}
