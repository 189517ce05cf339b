/*
 * Runnable that shows one audio item's info without looked-up details: after removing dialog 3 it
 * keeps the item's title and description, blanks artist, album, year and shoutcast, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.ElraRia;

final class Audio119323$18 implements Runnable {
    final Audio119323 activity;
    final AudioItem val$a;

    Audio119323$18(Audio119323 audio, AudioItem item) {
        activity = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio119323.access$5300(activity);
        Audio119323.access$5500(activity);
        activity.trackInfoTitle = val$a.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$a.description;
        Audio119323.access$5100(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
