/*
 * Fills the track info panel with only the item's title and description, blanking the artist,
 * album, year and Shoutcast fields, then hides the video row and shows dialog 2 after removing
 * dialog 3.
 */
package com.ElraRia;

/**
 * Shows just the song title and description and leaves the rest of the fields blank.
 */
final class ShowTrackInfoTask implements Runnable {
    private final Audio119270 owner;
    private final AudioItem item;

    ShowTrackInfoTask(final Audio119270 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.prepareTrackInfoPanel();
        owner.hideTrackVideoRow();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showCustomizedTrackInfoPanel();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
