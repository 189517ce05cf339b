/*
 * Fills the activity's track info fields from a received TrackInfo and the chosen AudioItem, then
 * shows dialog 2 in place of dialog 3.
 */
package com.ElraRia;

final class Audio119423$17
  implements TrackInfoListener
{
  final Audio119423 activity;
  final AudioItem val$item;

  Audio119423$17(Audio119423 paramAudio, AudioItem paramAudioItem)
  {
    this.activity = paramAudio;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.val$item.title;
    // A null TrackInfo still opens the dialog, with artist, album and year left empty and only the
    // item's title and description shown.
    if (paramTrackInfo != null) {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.val$item.description;
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
}
