package com.ElraRia;

final class Audio119426$17
  implements TrackInfoListener
{

  Audio119426$17(Audio119426 audio119426, AudioItem audioitem)
  {
    this$0 = audio119426;
    item = audioitem;
  }

  /**
   * Removes dialog 3, fills the track-info fields and opens dialog 2. A null trackinfo leaves
   * artist, album and year as empty strings.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    String s = "";
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    // gets title from audio item, not track
    this$0.trackInfoTitle = item.title;
    if (trackinfo != null)
    {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    } else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // The shoutcast field is always empty on this path.
    this$0.trackInfoShoutcast = s;
    this$0.trackInfoDescription = item.description;
    this$0.updateTrackInfo();
    this$0.showingTrackInfo = true;
    this$0.stopSleepTimer();
    this$0.showDialog(2);
  }

  final Audio119426 this$0;
  final AudioItem item;
}
