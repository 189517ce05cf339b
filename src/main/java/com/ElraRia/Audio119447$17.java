/*
 * Receives looked-up track details for one item: it closes dialog 3, drops any pending lookup,
 * fills the outer activity's track-info fields from the item and result, then shows dialog 2.
 */
package com.ElraRia;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio119447 outer;
    final AudioItem item;

    TrackInfoCallback(Audio119447 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);
        outer.cancelPendingTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than keeping values from an earlier track.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoText();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfo();
        outer.showDialog(2);
    }
}
