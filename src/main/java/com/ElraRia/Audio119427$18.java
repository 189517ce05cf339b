/*
 * Shows the same track dialog as Audio119427$17 but with no lookup result: after removing dialog
 * 3, it sets artist, album, year and shoutcast to empty and keeps only the item's title and
 * description.
 */
package com.ElraRia;

final class Audio119427$18 implements Runnable {
    final Audio119427 activity;
    final AudioItem item;
    Audio119427$18(final Audio119427 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio119427.access$5300(this.activity);
        Audio119427.access$5500(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio119427.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
