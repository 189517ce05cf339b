/*
 * Listener that receives the tag lookup result for one Audio119282 item and fills the activity's
 * track-info fields from it. Title and description always come from the item. Artist, album and
 * year come from the TrackInfo when there is one. It then clears the lookup state, resets
 * scrolling and opens dialog 2.
 */
package com.ElraRia;

final class Audio119282_TrackInfoListener implements TrackInfoListener {
    final Audio119282 audio;
    final AudioItem item;

    Audio119282_TrackInfoListener(Audio119282 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown, so both are never displayed together.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        // The task and pending item are cleared before the dialog is shown, so the lookup counts
        // as finished.
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so no values from an earlier track remain
        // on screen.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, whatever trackInfo holds.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Scroll reset to 0 so the dialog opens at the top for the new track.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
