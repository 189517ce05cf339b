package com.ElraRia;

final class Audio119295$16
    implements Downloader.DownloadListener
{
    @Override
    public final void onDownloadFinished(DownloadResult downloadresult)
    {
        // Forwards the result together with the item captured when this listener was created.
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 store their text in lastBadUrl; other codes are ignored.
        if(i == -3 || i == -1)
            outer.lastBadUrl = s;
    }

    final Audio119295 outer;
    final AudioItem item;

    Audio119295$16(Audio119295 audio119295, AudioItem audioitem)
    {
        outer = audio119295;
        item = audioitem;
    }
}
