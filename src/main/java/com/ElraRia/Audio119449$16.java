/*
 * Download callback tied to one AudioItem: a finished result goes with that item to the activity's
 * showTrackInfo, and status messages are kept only for some codes.
 */
package com.ElraRia;

final class Audio119449$16
  implements Downloader.DownloadListener
{
  final Audio119449 outer;
  final AudioItem val$item;

  Audio119449$16(Audio119449 activity, AudioItem item)
  {
    this.outer = activity;
    this.val$item = item;
  }

  @Override
  public final void onDownloaded(DownloadResult result)
  {
    this.outer.showTrackInfo(this.val$item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // only codes -3 and -1 keep the message
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    // Other codes return first, leaving the older message.
    this.outer.lastStatusMessage = message;
  }
}
