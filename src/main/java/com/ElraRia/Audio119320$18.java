/*
 * Removes dialog 3 and shows dialog 2 with only the item's title and description, with every other
 * track info field emptied. It matches the listener's null-result path except for the order of the
 * helper calls.
 */
package com.ElraRia;

final class Audio119320$18
  implements Runnable
{
  final Audio119320 outer;
  final AudioItem val$item;

  Audio119320$18(Audio119320 activity, AudioItem item)
  {
    this.outer = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio119320.access$5300(this.outer);
    Audio119320.access$5500(this.outer);
    this.outer.trackInfoTitle = this.val$item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.val$item.description;
    Audio119320.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
