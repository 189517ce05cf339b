/*
 * Shows the track-info dialog for one audio item using only the item's own title and description,
 * with artist, album, year and Shoutcast left blank. Dialog 3 is removed first and dialog 2 is
 * shown last, after the views are refreshed.
 */
package com.ElraRia;

final class Audio119307$18 implements Runnable {


	 Audio119307$18 (Audio119307 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }


   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.resetTrackInfo();
      activity.prepareTrackInfoDialog();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.refreshTrackInfoViews();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }



   final Audio119307 activity;
   final AudioItem item;
}
