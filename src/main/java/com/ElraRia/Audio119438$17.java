package com.ElraRia;

final class Audio119438$17 implements TrackInfoListener {
    final Audio119438 this$0;
    final com.ElraRia.AudioItem val$item;

    Audio119438$17(Audio119438 audio119438, com.ElraRia.AudioItem audioItem) {
        this$0 = audio119438;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(com.ElraRia.TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio119438.clearPendingTrackInfo(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null trackInfo gives empty strings, not nulls, so the views show blanks. The shoutcast
        // field is always cleared.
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
        this$0.trackInfoDescription = val$item.description;
        Audio119438.updateTrackInfoViews(this$0);
        // Set after the views are updated and before the dialog is shown.
        this$0.showingTrackInfo = true;
        Audio119438.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
