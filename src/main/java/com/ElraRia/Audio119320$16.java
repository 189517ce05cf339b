/*
 * Download callbacks for one audio item: some status codes store the reported text in the
 * activity's lastBadUrl, and completion passes the item and result to showTrackInfo.
 */
package com.ElraRia;

final class Audio119320$16
  implements Downloader.DownloadListener
{
  final Audio119320 outer;
  final AudioItem val$item;

  Audio119320$16(Audio119320 activity, AudioItem item)
  {
    this.outer = activity;
    this.val$item = item;
  }

  @Override
  public final void onDownloadStatus(String html, int resultCode)
  {
    // Only codes -1 and -3 keep the text; other codes leave lastBadUrl unchanged.
    if ((resultCode == -3) || (resultCode == -1))
      this.outer.lastBadUrl = html;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    this.outer.showTrackInfo(this.val$item, result);
  }
}
