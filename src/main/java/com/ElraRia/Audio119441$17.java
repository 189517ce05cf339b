/*
 * Handles a track-info result by closing dialog 3, resetting the activity's track-info fields,
 * refilling them from the item and the result, and then showing dialog 2.
 */
package com.ElraRia;

    final class Audio119441$17 implements TrackInfoListener {

        final Audio119441 activity;
        final AudioItem item;

        Audio119441$17(Audio119441 audio119441, AudioItem audioitem) {
            activity = audio119441;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            activity.removeDialog(3);
            activity.resetTrackInfoState();
            activity.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year blank while the
            // title and description come from the item.
            if (trackinfo != null) {
                activity.trackInfoArtist = trackinfo.artist;
                activity.trackInfoAlbum = trackinfo.album;
                activity.trackInfoYear = trackinfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // The views are filled before showingTrackInfo is set and the dialog state is updated,
            // so dialog 2 opens with the new values.
            activity.applyTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.updateTrackInfoDialogState();
            activity.showDialog(2);
        }
    }
