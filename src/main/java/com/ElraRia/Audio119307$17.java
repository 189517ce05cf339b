/*
 * Fills the activity's track-info fields for one audio item from a received TrackInfo, then
 * removes dialog 3 and shows dialog 2. Title and description come from the item; artist, album and
 * year come from the info, or are blank when it is null, and the Shoutcast field is always
 * cleared.
 */
package com.ElraRia;

final class Audio119307$17 implements TrackInfoListener {


	 Audio119307$17 (Audio119307 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }


   @Override
   public final void onTrackInfoReceived(TrackInfo info) {

      activity.removeDialog(3);
      activity.resetTrackInfo();
      activity.trackInfoTitle = item.title;
      if (info != null) {
         activity.trackInfoArtist = info.artist;
         activity.trackInfoAlbum = info.album;
         activity.trackInfoYear = info.year;
      }
      else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.refreshTrackInfoViews();
      activity.showingTrackInfo = true;
      activity.prepareTrackInfoDialog();
      activity.showDialog(2);
   }



   final Audio119307 activity;
   final AudioItem item;
}
