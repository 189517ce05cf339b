/*
 * Fills the activity's track fields from a track-info lookup for one item, then removes dialog 3
 * and shows dialog 2.
 */
package com.ElraRia;

final class Audio119427$17 implements TrackInfoListener {
    final Audio119427 activity;
    final AudioItem item;
    Audio119427$17(final Audio119427 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio119427.access$5300(this.activity);
        // Title and description always come from the item, never from trackInfo.
        this.activity.trackTitle = this.item.title;
        // A null result still opens the dialog; artist, album and year are set to empty strings,
        // so values left from an earlier track are overwritten.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio119427.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio119427.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
