package com.ElraRia;

final class Audio119449$17
  implements TrackInfoListener
{
  final Audio119449 this$0;
  final AudioItem val$item;

  Audio119449$17(Audio119449 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audio119449.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null trackInfo empties artist, album and year so values from a previous item are not
    // shown.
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
    // Always cleared on this path.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio119449.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio119449.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
