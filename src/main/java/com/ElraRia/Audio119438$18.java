package com.ElraRia;

final class Audio119438$18 implements Runnable {
    final Audio119438 this$0;
    final com.ElraRia.AudioItem val$item;

    Audio119438$18(Audio119438 audio119438, com.ElraRia.AudioItem audioItem) {
        this$0 = audio119438;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same fields as the track-info listener, all empty. Here the dialog is prepared before
        // the fields are set.
        this$0.removeDialog(3);
        Audio119438.clearPendingTrackInfo(this$0);
        Audio119438.prepareTrackInfoDialog(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio119438.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
