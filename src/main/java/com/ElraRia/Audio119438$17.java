/*
 * Handles a finished track-info lookup for one item: it closes dialog 3, clears the pending
 * lookup, copies the item's title and description and the found artist, album and year into the
 * activity, refreshes the views, then shows dialog 2.
 */
package com.ElraRia;

final class Audio119438$17 implements TrackInfoListener {
    final Audio119438 activity;
    final com.ElraRia.AudioItem val$item;

    Audio119438$17(Audio119438 audio119438, com.ElraRia.AudioItem audioItem) {
        activity = audio119438;
        val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(com.ElraRia.TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio119438.clearPendingTrackInfo(activity);
        activity.trackInfoTitle = val$item.title;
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
        activity.trackInfoDescription = val$item.description;
        Audio119438.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio119438.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
