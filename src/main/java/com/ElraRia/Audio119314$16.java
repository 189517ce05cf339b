/*
 * A download listener for one AudioItem. It passes each download result with the outer object and
 * the item to Audio119314.access$3300, and keeps the status message only for codes -3 and -1.
 */
package com.ElraRia;

final class Audio119314$16 implements Downloader.DownloadListener {
    final Audio119314 outer;
    final AudioItem item;

    Audio119314$16(Audio119314 audio119314, AudioItem audioitem) {
        outer = audio119314;
        item = audioitem;
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadresult) {
        Audio119314.access$3300(outer, item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        if (i == -3 || i == -1)
            outer.downloadMessage = s;
    }
}
