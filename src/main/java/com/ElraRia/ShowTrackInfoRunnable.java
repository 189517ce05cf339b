/*
 * Fills the activity's track info fields from the item alone, clearing artist, album, year and the
 * shoutcast field. It then removes dialog 3 and shows dialog 2 with the updated views.
 */
package com.ElraRia;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio119291 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio119291 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.showTrackInfoViews();

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoTitle = item.title;
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
