/*
 * Fills the track-info fields when a track-info lookup finishes, then shows dialog 2 after
 * removing dialog 3. The title and description come from the item, and the artist, album and year
 * come from the result. Unlike ShowTrackInfoRunnable, it refreshes the views before preparing the
 * dialog.
 */
package com.ElraRia;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio119296 audio;
    final AudioItem   item;

    TrackInfoCallback(Audio119296 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
    }

    public final void onTrackInfo(TrackInfo result) {
            this.audio.removeDialog(3);
            Audio119296.resetTrackInfo(this.audio);
            this.audio.trackInfoTitle = this.item.title;
            // A null result means the lookup found nothing, so these three fields are blanked
            // instead of being left from an earlier track.
            if (result != null) {
                    this.audio.trackInfoArtist = result.artist;
                    this.audio.trackInfoAlbum = result.album;
                    this.audio.trackInfoYear = result.year;
            } else {
                    this.audio.trackInfoArtist = "";
                    this.audio.trackInfoAlbum = "";
                    this.audio.trackInfoYear = "";
            }
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            Audio119296.refreshTrackInfoViews(this.audio);
            this.audio.showingTrackInfo = true;
            Audio119296.prepareTrackInfoDialog(this.audio);
            this.audio.showDialog(2);
    }
}
