/*
 * Shows the track-info dialog without looked-up details: it closes dialog 3, clears the pending
 * lookup, fills in only the item's title and description, and blanks artist, album, year and the
 * shoutcast field before showing dialog 2.
 */
package com.ElraRia;

final class Audio119438$18 implements Runnable {
    final Audio119438 activity;
    final com.ElraRia.AudioItem val$item;

    Audio119438$18(Audio119438 audio119438, com.ElraRia.AudioItem audioItem) {
        activity = audio119438;
        val$item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio119438.clearPendingTrackInfo(activity);
        Audio119438.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = val$item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        Audio119438.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
