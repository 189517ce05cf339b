/*
 * Fills the client's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast blank. It then refreshes the view and opens dialog 2.
 */
package com.ElraRia;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio119457 audio;
    final AudioItem item;
    ShowTrackInfoRunnable(Audio119457 client, AudioItem item) {
        audio = client;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Retrieval is stopped before the fields are written. TrackInfoCallback stops it only
        // afterwards.
        audio.stopRetrievingTrackInfo();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
};
