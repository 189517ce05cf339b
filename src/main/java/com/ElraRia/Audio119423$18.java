package com.ElraRia;

final class Audio119423$18
  implements Runnable
{
  final Audio119423 this$0;
  final AudioItem val$item;

  Audio119423$18(Audio119423 paramAudio, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    // This shows the same dialog as the track-info path, with only the item's title and
    // description.
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    // Unlike the listener path, the dialog is prepared before the fields are filled.
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
