package com.ElraRia;

final class Audio119426$16
  implements Downloader.DownloadListener
{

  Audio119426$16(Audio119426 audio119426, AudioItem audioitem)
  {
    activity = audio119426;
    item = audioitem;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    activity.displayTrackResult(item, result);
  }

  @Override
  public final void onStatus(String s, int i)
  {
    // Only status codes -3 and -1 keep the text as lastBadUrl. Other codes are ignored.
    if (i == -3 || i == -1) {
      activity.lastBadUrl = s;
    }
  }

  final Audio119426 activity;
  final AudioItem item;
}
