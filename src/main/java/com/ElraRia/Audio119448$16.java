package com.ElraRia;

final class Audio119448$16 implements Downloader.DownloadListener {
  final Audio119448 activity;
  final AudioItem item;

  Audio119448$16(Audio119448 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloadStatus(String html, int code) {
    // Only these two codes keep the page; any other code leaves the previously stored lastBadUrl
    // unchanged.
    boolean isBadUrl = ( (code == -3) || (code == -1) );

    if (isBadUrl)
	    this.activity.lastBadUrl = html;
   } // end onDownloadStatus( String html, int code )

  @Override
  public final void onDownloadResult(DownloadResult result) {
	// Hands the result back to the activity together with the item that was requested.
	this.activity.showTrackInfo(this.item, result);
  } // end onDownloadResult( DownloadResult result )
} // end class
