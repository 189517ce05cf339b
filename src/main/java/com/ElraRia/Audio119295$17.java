/*
 * Receives track info for an audio item and fills the outer activity's track-info fields from it,
 * removing dialog 3 and then showing dialog 2. When no info arrives, artist, album and year are
 * blanked. The title and description always come from the item, and the shoutcast field is always
 * cleared.
 */
package com.ElraRia;

final class Audio119295$17
    implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio119295.access$5300(outer);
        outer.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio119295.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio119295.access$5500(outer);
        outer.showDialog(2);
    }

    final Audio119295 outer;
    final AudioItem item;

    Audio119295$17(Audio119295 audio119295, AudioItem audioitem)
    {
        outer = audio119295;
        item = audioitem;
    }
}
