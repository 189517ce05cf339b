/*
 * Fills track info with the item's title and description and blanks every other field, stops the
 * sleep timer, removes dialog 3 and shows dialog 2.
 */
package com.ElraRia;

final class Audio119426$18
  implements Runnable
{

  Audio119426$18(Audio119426 audio119426, AudioItem audioitem)
  {
    activity = audio119426;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.stopSleepTimer();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.updateTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

  final Audio119426 activity;
  final AudioItem item;
}
