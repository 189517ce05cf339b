package com.ElraRia;

final class Audio119423$17
  implements TrackInfoListener
{
  final Audio119423 this$0;
  final AudioItem val$item;

  Audio119423$17(Audio119423 paramAudio, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    // Reset first so no fields from the previous track remain.
    this.this$0.resetTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    // With null track info, artist, album and year are blank, while title and description still
    // come from the item.
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    
    // The shoutcast field is always blank here.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
}
