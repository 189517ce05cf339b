package com.ElraRia;

final class Audio119323$17 implements TrackInfoListener {
    final Audio119323 this$0;
    final AudioItem val$a;

    Audio119323$17(Audio119323 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    /**
     * A null trackInfo blanks artist, album and year so values from a previously shown track do
     * not appear. All fields are set before showDialog(2) reads them.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio119323.access$5300(this$0);
        this$0.trackInfoTitle = val$a.title;
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Audio119323.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio119323.access$5500(this$0);
        this$0.showDialog(2);
    }
}
