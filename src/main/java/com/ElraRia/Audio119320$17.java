package com.ElraRia;

final class Audio119320$17
  implements TrackInfoListener
{
  final Audio119320 this$0;
  final AudioItem val$item;

  Audio119320$17(Audio119320 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is closed before dialog 2 shows the info.
    this.this$0.removeDialog(3);
    Audio119320.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;

    // Without looked-up info, artist, album and year become empty strings, never null. Title and
    // description always come from the item.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Cleared whatever trackInfo holds.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio119320.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio119320.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
