/*
 * Shows track info for one AudioItem using only the item's title and description, blanking artist,
 * album, year and shoutcast, then replaces dialog 3 with dialog 2.
 */
package com.ElraRia;

final class Audio119309$18
implements Runnable {
    final Audio119309 outer;
    final AudioItem item;

    Audio119309$18(Audio119309 audio119309, AudioItem audioItem) {
        this.outer = audio119309;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio119309.clearTrackInfoViews(this.outer);
        // Progress is hidden before the fields are refilled.
        Audio119309.hideTrackInfoProgress(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio119309.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
