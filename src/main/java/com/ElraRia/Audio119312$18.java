/*
 * Opens the track-info dialog with no looked-up details: it closes dialog 3, fills only the item's
 * title and description, and blanks the other fields before opening dialog 2.
 */
package com.ElraRia;

final class Audio119312$18 implements Runnable {

    final Audio119312 audio;
    final AudioItem item;

    Audio119312$18(Audio119312 paramAudio119312, AudioItem paramAudioItem) {
        this.audio = paramAudio119312;
        this.item = paramAudioItem;
    }

    @Override
    public final void run() {
    	this.audio.removeDialog(3);
    	
        // Both helper calls run before any field is set, unlike the listener path, which sets the
        // fields in between them.
        Audio119312.access$5300(this.audio);
        Audio119312.access$5500(this.audio);
        
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio119312.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
	
}
