package com.ElraRia;

final class Audio119307$17 implements TrackInfoListener {


	 Audio119307$17 (Audio119307 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.item = item;
   }


   @Override
   public final void onTrackInfoReceived(TrackInfo info) {

      // Dialog 3 is removed and the fields reset before filling, so nothing from a previous track
      // remains.
      this$0.removeDialog(3);
      this$0.resetTrackInfo();
      this$0.trackInfoTitle = item.title;
      if (info != null) {
         this$0.trackInfoArtist = info.artist;
         this$0.trackInfoAlbum = info.album;
         this$0.trackInfoYear = info.year;
      }
      else {
         // With no info the fields become empty strings rather than null.
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      this$0.refreshTrackInfoViews();
      this$0.showingTrackInfo = true;
      // Views and dialog are prepared only after every field is set, so dialog 2 shows this item.
      this$0.prepareTrackInfoDialog();
      this$0.showDialog(2);
   }



   final Audio119307 this$0;
   final AudioItem item;
}
