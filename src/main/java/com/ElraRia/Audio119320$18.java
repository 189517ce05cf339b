package com.ElraRia;

final class Audio119320$18
  implements Runnable
{
  final Audio119320 this$0;
  final AudioItem val$item;

  Audio119320$18(Audio119320 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    // Fallback that shows dialog 2 with only the item's title and description and every looked-up
    // field blank.
    this.this$0.removeDialog(3);
    Audio119320.access$5300(this.this$0);
    Audio119320.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio119320.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
