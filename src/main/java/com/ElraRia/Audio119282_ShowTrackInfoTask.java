/*
 * Runnable that fills the Audio119282 track-info dialog for one item without any looked-up tags.
 * It removes dialog 3, clears the lookup state, sets the fields and opens dialog 2.
 */
package com.ElraRia;

final class Audio119282_ShowTrackInfoTask implements Runnable {
    final Audio119282 audio;
    final AudioItem item;

    Audio119282_ShowTrackInfoTask(Audio119282 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * This fills the same dialog as Audio119282_TrackInfoListener without any looked-up info. Only the item's
     * title and description are kept, and every other field is cleared.
     */
    @Override
    public final void run() {
        // Clearing trackInfoTask and pendingTrackInfoItem ends the lookup state for this item
        // before the dialog opens.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Scroll reset to the top so the new track's text starts from its beginning.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
