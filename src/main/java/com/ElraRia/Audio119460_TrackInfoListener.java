/*
 * Callback that, when track info arrives, clears the pending item and task, fills the Audio119460
 * track info fields from the result and the AudioItem, and shows dialog 2.
 */
package com.ElraRia;

final class Audio119460_TrackInfoListener
  implements TrackInfoListener
{
  final Audio119460  audio;
  final AudioItem  item;

  Audio119460_TrackInfoListener(Audio119460  audio, AudioItem  item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    this.audio.gettingTrackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null info leaves artist, album and year as empty strings rather than null.
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Scroll position restarts at zero for each new result.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoTask = null;
    this.audio.showDialog(2);
  }
}
