package com.ElraRia;

final class Audio119423$16
  implements Downloader.DownloadListener
{
  final Audio119423 activity;
  final AudioItem val$item;

  Audio119423$16(Audio119423 paramAudio, AudioItem paramAudioItem)
  {
    this.activity = paramAudio;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onDownloadResult(DownloadResult paramDownloadResult) {
    this.activity.showTrackInfo(this.val$item, paramDownloadResult);
  }
  
  @Override
  public final void onDownloadFailed(String paramString, int paramInt) {
    // Only failure codes -3 and -1 keep the returned text in lastBadUrl; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.lastBadUrl = paramString;
    }
  }
}
