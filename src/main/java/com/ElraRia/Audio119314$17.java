/*
 * A track-info listener for one AudioItem that fills the outer object's info fields and then shows
 * dialog 2 after removing dialog 3. Title and path come from the item. Author, album and comment
 * come from the track, or are set to empty strings when it is null, and notes are always cleared.
 */
package com.ElraRia;

final class Audio119314$17 implements TrackInfoListener {
    final Audio119314 outer;
    final AudioItem item;

    Audio119314$17(Audio119314 audio119314, AudioItem audioitem) {
        outer = audio119314;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        outer.removeDialog(3);
        Audio119314.access$5300(outer);
        outer.infoTitle = item.title;
        if (track != null) {
            outer.infoAuthor = track.author;
            outer.infoAlbum = track.album;
            outer.infoComment = track.comment;
        } else {
            outer.infoAuthor = "";
            outer.infoAlbum = "";
            outer.infoComment = "";
        }
        outer.infoNotes = "";
        outer.infoPath = item.path;
        Audio119314.access$5100(outer);
        outer.trackInfoShown = true;
        Audio119314.access$5500(outer);
        outer.showDialog(2);
    }
}
