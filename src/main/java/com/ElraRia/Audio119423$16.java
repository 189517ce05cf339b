package com.ElraRia;

final class Audio119423$16
  implements Downloader.DownloadListener
{
  final Audio119423 this$0;
  final AudioItem val$item;

  Audio119423$16(Audio119423 paramAudio, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onDownloadResult(DownloadResult paramDownloadResult) {
    this.this$0.showTrackInfo(this.val$item, paramDownloadResult);
  }
  
  @Override
  public final void onDownloadFailed(String paramString, int paramInt) {
    // Only failure codes -3 and -1 keep the returned text in lastBadUrl; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastBadUrl = paramString;
    }
  }
}
