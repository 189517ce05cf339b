package com.ElraRia;

final class Audio119307$18 implements Runnable {


	 Audio119307$18 (Audio119307 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.item = item;
   }


   @Override
   public final void run() {
      this$0.removeDialog(3);
      this$0.resetTrackInfo();
      // Artist, album, year and shoutcast stay blank; only the item's own title and description
      // are shown.
      this$0.prepareTrackInfoDialog();
      this$0.trackInfoTitle = item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = item.description;
      this$0.refreshTrackInfoViews();
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }



   final Audio119307 this$0;
   final AudioItem item;
}
