/*
 * Takes track info for one item, removes dialog 3, fills the activity's track info fields and
 * shows dialog 2. A null result leaves artist, album and year empty, while title and description
 * always come from the item.
 */
package com.ElraRia;

final class Audio119320$17
  implements TrackInfoListener
{
  final Audio119320 outer;
  final AudioItem val$item;

  Audio119320$17(Audio119320 activity, AudioItem item)
  {
    this.outer = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audio119320.access$5300(this.outer);
    this.outer.trackInfoTitle = this.val$item.title;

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
    Audio119320.access$5100(this.outer);
    // The flag is set before the helper call and before dialog 2 is shown.
    this.outer.showingTrackInfo = true;
    Audio119320.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
