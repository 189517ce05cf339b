/*
 * Shows dialog 2 with only the item's title and description, with artist, album, year and
 * shoutcast left empty. Unlike the TrackInfo listener, it prepares the dialog before setting the
 * fields.
 */
package com.ElraRia;

/**
 * Shows the track info dialog without extra track details.
 */
final class Audio119435$18 implements Runnable {
    
    Audio119435$18(Audio119435 outer, AudioItem item) {
        this.owner = outer;
        this.item = item;
    }
    
    final Audio119435 owner;
    
    final AudioItem item;
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateInfoLabels();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
