/*
 * Runnable for one AudioItem that shows track info from the item alone, with no lookup result:
 * only title and description are filled, and the other fields are emptied.
 */
package com.ElraRia;

final class Audio119449$18
  implements Runnable
{
  final Audio119449 outer;
  final AudioItem val$item;

  Audio119449$18(Audio119449 activity, AudioItem item)
  {
    this.outer = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio119449.access$5300(this.outer);
    Audio119449.access$5500(this.outer);
    this.outer.trackInfoTitle = this.val$item.title;
    // Cleared so values from an earlier track stay out of dialog 2.
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.val$item.description;
    Audio119449.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
