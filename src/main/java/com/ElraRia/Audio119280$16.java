package com.ElraRia;

final class Audio119280$16 implements Downloader.DownloadListener {

    final Audio119280 audio;
    final AudioItem item;

    Audio119280$16(Audio119280 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        audio.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        // Only error codes -3 and -1 keep the returned text in lastBadUrl; other codes are
        // ignored.
        if (i == -3 || i == -1) {
            audio.lastBadUrl = s;
        }
    }
}
