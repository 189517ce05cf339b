/*
 * A listener that shows fetched track info in the owner. Title and description come from the item;
 * artist, album and year come from trackInfo, or are empty when it is null. The shoutcast field is
 * cleared before the views are refreshed and the dialog opens.
 */
package com.ElraRia;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio119292 owner;
    final AudioItem item;
    
    TrackInfoLoadListener(Audio119292 owner, AudioItem item) {
        this.owner = owner; this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3); // progress dialog
        owner.stopRefreshSpinner();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = ""; owner.trackInfoAlbum = ""; owner.trackInfoYear = "";
        }                        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Saved after the fields are set, so the stored state holds the new values, unlike
        // TrackInfoFallbackRunnable, which saves before overwriting.
        owner.saveTrackInfoState();                        
        owner.showDialog(2); // track info dialog
    }
}
