package com.ElraRia;

final class Audio119426$18
  implements Runnable
{

  Audio119426$18(Audio119426 audio119426, AudioItem audioitem)
  {
    this$0 = audio119426;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.stopSleepTimer();
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.updateTrackInfo();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  final Audio119426 this$0;
  final AudioItem item;
}
