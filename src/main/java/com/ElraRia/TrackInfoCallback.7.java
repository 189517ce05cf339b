/*
 * Takes the result of a track-info lookup for one item and writes it into the client. Title and
 * description always come from the item. Artist, album and year come from the result, or are empty
 * strings when the result is null.
 */
package com.ElraRia;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio119457 audio;
    final AudioItem item;
    TrackInfoCallback(Audio119457 client, AudioItem item) {
        audio = client;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();

        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();

        audio.showingTrackInfo = true;
        // Retrieval is stopped only after the fields are filled and showingTrackInfo is set.
        // Dialog 2 opens last.
        audio.stopRetrievingTrackInfo();

        audio.showDialog(2);
    }
};
