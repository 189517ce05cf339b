/*
 * Fills the activity's track-info fields from the item and the received track info, using empty
 * strings for artist, album and year when none arrived. It removes dialog 3, calls access$5300,
 * then access$5100 and access$5500 around the field updates, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.ElraRia;

final class Audio119448$17 implements TrackInfoListener {
  final Audio119448 activity;
  final AudioItem item;

  Audio119448$17(Audio119448 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    Audio119448.access$5300(activity);
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio119448.access$5100(activity);
    activity.showingTrackInfo = true;
    Audio119448.access$5500(activity);
    activity.showDialog(2);
  } // end onTrackInfo( TrackInfo trackInfo )
} // end class
