/*
 * Shows the track-info dialog for an item using only its own title and description. It removes
 * dialog 3, resets and prepares the track-info state, blanks the artist, album, year and shoutcast
 * fields, refreshes the views, marks the info as showing, and then shows dialog 2.
 */
package com.ElraRia;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio119296 audio;
    final AudioItem   item;

    ShowTrackInfoRunnable(Audio119296 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
    }

    public final void run() {
            this.audio.removeDialog(3);
            Audio119296.resetTrackInfo(this.audio);
            Audio119296.prepareTrackInfoDialog(this.audio);
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            Audio119296.refreshTrackInfoViews(this.audio);
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
    }
}
