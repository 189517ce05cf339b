package com.ElraRia;

final class Audio119460_DownloadListener implements Downloader.DownloadListener
{
  final Audio119460  audio;
  private final AudioItem  item;

  Audio119460_DownloadListener(Audio119460  audio, AudioItem  item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onDownloaded(DownloadResult result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only ERROR_URL and ERROR_CONNECTION keep the returned url in lastBadUrl; every other code is ignored.
    if ((code == Downloader.ERROR_URL) || (code == Downloader.ERROR_CONNECTION)) {
      this.audio.lastBadUrl = url;
    }
  }
}
