/*
 * Fills the same track-info fields from the item alone, taking title and description from it and
 * leaving every other field empty. It removes dialog 3, calls access$5300 and access$5500 before
 * the updates and access$5100 after them, then shows dialog 2.
 */
package com.ElraRia;

final class Audio119448$18 implements Runnable {
  final Audio119448 activity;
  final AudioItem item;

  Audio119448$18(Audio119448 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio119448.access$5300(activity);
    Audio119448.access$5500(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio119448.access$5100(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
