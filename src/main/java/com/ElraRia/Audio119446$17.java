/*
 * Track-info callback that closes dialog 3 and clears the progress state, then fills the
 * activity's track-info fields and shows dialog 2. A null reply leaves artist, album and year
 * empty, while the title and description still come from the item and the shoutcast field is
 * always cleared.
 */
package com.ElraRia;

final class Audio119446$17 implements TrackInfoListener {
    final Audio119446 activity;
    final AudioItem item;

    Audio119446$17(Audio119446 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoProgress();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.saveShoutUrl();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoViews();
        activity.showDialog(2);
    }
}
