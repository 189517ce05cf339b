/*
 * Track-info callback for one audio item: it removes dialog 3, fills the activity's trackInfo
 * fields from the item's title and description and from the given artist, album and year, blanking
 * those three when trackInfo is null, then sets showingTrackInfo and shows dialog 2.
 */
package com.ElraRia;

final class Audio119323$17 implements TrackInfoListener {
    final Audio119323 activity;
    final AudioItem val$a;

    Audio119323$17(Audio119323 audio, AudioItem item) {
        activity = audio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio119323.access$5300(activity);
        activity.trackInfoTitle = val$a.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Cleared on both branches, whether or not track info arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$a.description;
        Audio119323.access$5100(activity);
        activity.showingTrackInfo = true;
        Audio119323.access$5500(activity);
        activity.showDialog(2);
    }
}
