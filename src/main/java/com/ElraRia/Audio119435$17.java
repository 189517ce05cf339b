/*
 * Fills the owner's track info fields from a TrackInfo result and shows dialog 2 after removing
 * dialog 3. Title and description always come from the item. A null info leaves artist, album and
 * year empty.
 */
package com.ElraRia;

/**
 * Track info listener.
 */
final class Audio119435$17 implements TrackInfoListener {
    Audio119435$17(Audio119435 outer, AudioItem item) {
        this.owner = outer;
        this.item = item;
    }
    
    final Audio119435 owner;
    
    final AudioItem item;
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Labels are refreshed before the flag is set and before the dialog is prepared and shown.
        owner.updateInfoLabels();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
