/*
 * Passes a finished download for one audio item to the activity's showTrackInfo; a failure matters
 * only for status -1 or -3, whose HTML is kept in lastBadUrl, and other failures are ignored.
 */
package com.ElraRia;

final class Audio119307$16 implements Downloader.DownloadListener {


	 Audio119307$16 (Audio119307 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }


   @Override
   public final void onDownloadFinished(DownloadResult result) {
      activity.showTrackInfo(item, result);
   }
   @Override
   public final void onDownloadFailed(String html, int statusCode) {
      // Remember the HTML for these error codes
      if (statusCode == -3 || statusCode == -1) {
         activity.lastBadUrl = html;
      }
   }
   final Audio119307 activity;
   final AudioItem item;
}
