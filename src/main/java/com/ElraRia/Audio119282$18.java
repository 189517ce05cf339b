package com.ElraRia;

final class Audio119282$18 implements Runnable {
    final Audio119282 audio;
    final AudioItem item;

    Audio119282$18(Audio119282 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * This fills the same dialog as Audio119282$17 without any looked-up info. Only the item's
     * title and description are kept, and every other field is cleared.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio119282.access$5300(this.audio);
        Audio119282.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio119282.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
