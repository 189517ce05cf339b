/*
 * Fallback that closes dialog 3 and shows dialog 2 with only the item's title and description, all
 * other track-info fields left empty. Unlike the listener path, it refreshes the views before the
 * fields are set.
 */
package com.ElraRia;

final class Audio119446$18 implements Runnable {
    final Audio119446 activity;
    final AudioItem item;

    Audio119446$18(Audio119446 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoProgress();
        activity.updateTrackInfoViews();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.saveShoutUrl();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
