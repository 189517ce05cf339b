package com.ElraRia;

final class Audio119449$18
  implements Runnable
{
  final Audio119449 this$0;
  final AudioItem val$item;

  Audio119449$18(Audio119449 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    // Same result as a null trackInfo: title and description come from the item and the rest is
    // empty. Here access$5500 runs before the fields are set.
    this.this$0.removeDialog(3);
    Audio119449.access$5300(this.this$0);
    Audio119449.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio119449.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
