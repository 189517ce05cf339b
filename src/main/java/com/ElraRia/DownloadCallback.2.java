/*
 * Passes Downloader callbacks on to Audio119457. A result goes with the bound item to
 * showTrackInfo. An error never touches the UI and can only update lastBadUrl.
 */
package com.ElraRia;

final class DownloadCallback implements
Downloader.DownloadListener{
    final Audio119457 audio;
    final AudioItem item;
    DownloadCallback(Audio119457 client, AudioItem item) {
        audio = client;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Remember the url only for these two error codes
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadUrl = url;
        }
    }
};
