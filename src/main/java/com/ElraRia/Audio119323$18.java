package com.ElraRia;

final class Audio119323$18 implements Runnable {
    final Audio119323 this$0;
    final AudioItem val$a;

    Audio119323$18(Audio119323 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    /**
     * This is the fallback when no track info is available. Artist, album and year are blanked,
     * and only the item's title and description are shown.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio119323.access$5300(this$0);
        Audio119323.access$5500(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio119323.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
