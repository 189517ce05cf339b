/*
 * A Runnable that shows track info from the AudioItem alone. It closes the progress dialog, stops
 * the spinner and saves the track info state before overwriting the fields. It then takes title
 * and description from the item, blanks the rest and opens the track info dialog.
 */
package com.ElraRia;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio119292 owner;
    final AudioItem item;
    
    TrackInfoFallbackRunnable(Audio119292 owner, AudioItem item) {
        this.owner = owner; this.item = item;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3); // progress dialog
        owner.stopRefreshSpinner();
        owner.saveTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = ""; owner.trackInfoAlbum = ""; owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2); // track info dialog
    }
}
