/*
 * Shows track info for an item without fetched details: it removes dialog 3, fills title and
 * description from the item, blanks the other track-info fields, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.ElraRia;

final class Audio119295$18
    implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio119295.access$5300(outer);
        Audio119295.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio119295.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio119295 outer;
    final AudioItem item;

    Audio119295$18(Audio119295 audio119295, AudioItem audioitem)
    {
        outer = audio119295;
        item = audioitem;
    }
}
