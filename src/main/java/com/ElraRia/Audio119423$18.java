/*
 * Shows the track info dialog for an item with no fetched details: it removes dialog 3, resets the
 * fields and fills only the item's title and description before opening dialog 2.
 */
package com.ElraRia;

final class Audio119423$18
  implements Runnable
{
  final Audio119423 activity;
  final AudioItem val$item;

  Audio119423$18(Audio119423 paramAudio, AudioItem paramAudioItem)
  {
    this.activity = paramAudio;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackInfoTitle = this.val$item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.val$item.description;
    // The views are refreshed only after all fields are set, so they show the new values.
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
