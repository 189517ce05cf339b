/*
 * Runnable that fills the Audio119460 track info fields from the AudioItem alone, leaving artist,
 * album, year and shoutcast empty, then refreshes the view and shows dialog 2.
 */
package com.ElraRia;

final class Audio119460_ShowTrackInfoTask
  implements Runnable
{
  final Audio119460 audio;
  final AudioItem  item;

  Audio119460_ShowTrackInfoTask(Audio119460 audio, AudioItem  item)
  {
    this.audio = audio;
    this.item = item;
  }

  public final void run()
  {
    audio.removeDialog(3);
    // Reset and stop run first, before this item's own values are written.
    Audio119460.resetTrackInfo(audio);
    Audio119460.stopTrackInfoLoading(audio);
    audio.trackInfoTitle = this.item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.item.description;
    Audio119460.refreshTrackInfoView(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
