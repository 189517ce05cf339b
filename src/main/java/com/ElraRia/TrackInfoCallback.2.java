/*
 * Shows loaded track info for an item: dialog 3 is removed, title and description come from the
 * item, and artist, album and year come from the info.
 */
package com.ElraRia;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio119291 audio;
    final AudioItem item;

    TrackInfoCallback(Audio119291 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Called with the loaded track info, which may be null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();

        audio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with those three fields empty. Here the views are
        // made visible after they are updated.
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

        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.showTrackInfoViews();
        audio.showDialog(2);
    }
}
