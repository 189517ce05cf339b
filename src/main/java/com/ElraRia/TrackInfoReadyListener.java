package com.ElraRia;

/**
 * Listener for when track metadata is ready to display. If the metadata is null,
 * then all track info is still displayed except the metadata fields.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
    private final Audio119270 owner;
    private final AudioItem item;

    TrackInfoReadyListener(final Audio119270 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo metadata) {
        owner.removeDialog(3);
        owner.prepareTrackInfoPanel();
        owner.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year rather than leaving values from a previously
        // shown track.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared here, whether or not metadata arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showCustomizedTrackInfoPanel();
        owner.showingTrackInfo = true;
        owner.hideTrackVideoRow();
        owner.showDialog(2);
    }
}
