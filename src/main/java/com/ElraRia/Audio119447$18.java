/*
 * Fills the outer activity's track-info fields from the item's title and description alone,
 * blanking artist, album, year and shoutcast, then shows dialog 2.
 */
package com.ElraRia;

final class TrackInfoRunnable implements Runnable {
    final Audio119447 outer;
    final AudioItem item;

    TrackInfoRunnable(Audio119447 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelPendingTrackInfo();
        // Unlike the lookup callback, prepareTrackInfo runs here before the fields are set and
        // refreshed.
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
