/*
 * Fills the enclosing screen's track-info fields for one AudioItem when track info arrives, then
 * swaps dialog 3 for dialog 2. Title and description always come from the item, while artist,
 * album and year come from trackInfo, or are blank when it is null.
 */
package com.ElraRia;

final class Audio119309$17
implements TrackInfoListener {
    final Audio119309 outer;
    final AudioItem item;

    Audio119309$17(Audio119309 audio119309, AudioItem audioItem) {
        this.outer = audio119309;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio119309.clearTrackInfoViews(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio119309.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        Audio119309.hideTrackInfoProgress(this.outer);
        this.outer.showDialog(2);
    }
}
