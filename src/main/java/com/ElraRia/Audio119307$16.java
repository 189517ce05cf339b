package com.ElraRia;

final class Audio119307$16 implements Downloader.DownloadListener {


	 Audio119307$16 (Audio119307 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.item = item;
   }


   @Override
   public final void onDownloadFinished(DownloadResult result) {
      this$0.showTrackInfo(item, result);
   }
   @Override
   public final void onDownloadFailed(String html, int statusCode) {
      // Remember the HTML for these error codes
      if (statusCode == -3 || statusCode == -1) {
         this$0.lastBadUrl = html;
      }
   }
   final Audio119307 this$0;
   final AudioItem item;
}
