/*
 * Handles a track-info reply for one audio item. It removes dialog 3, clears the activity's
 * track-info fields, takes the title and description from the item and the artist, album and year
 * from the reply, stops the sleep timer and shows dialog 2.
 */
package com.ElraRia;

final class Audio119426$17
  implements TrackInfoListener
{

  Audio119426$17(Audio119426 audio119426, AudioItem audioitem)
  {
    activity = audio119426;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    String s = "";
    activity.removeDialog(3);
    activity.resetTrackInfo();
    // gets title from audio item, not track
    activity.trackInfoTitle = item.title;
    // A null reply blanks these three fields instead of keeping the old values.
    if (trackinfo != null)
    {
      activity.trackInfoArtist = trackinfo.artist;
      activity.trackInfoAlbum = trackinfo.album;
      activity.trackInfoYear = trackinfo.year;
    } else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = s;
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfo();
    activity.showingTrackInfo = true;
    activity.stopSleepTimer();
    activity.showDialog(2);
  }

  final Audio119426 activity;
  final AudioItem item;
}
