package com.ElraRia;

/**
 * Track-info callback for one AudioItem: it removes dialog 3, fills the activity's trackInfo
 * fields from the item and the result, sets showingTrackInfo, then shows dialog 2.
 */
final class Audio119449$17
  implements TrackInfoListener
{
  final Audio119449 outer;
  final AudioItem val$item;

  Audio119449$17(Audio119449 activity, AudioItem item)
  {
    this.outer = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audio119449.access$5300(this.outer);
    // Title and description always come from the item, never from trackInfo.
    this.outer.trackInfoTitle = this.val$item.title;
    // A null trackInfo blanks artist, album and year with empty strings instead of keeping an
    // earlier track's values.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.val$item.description;
    Audio119449.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    Audio119449.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
