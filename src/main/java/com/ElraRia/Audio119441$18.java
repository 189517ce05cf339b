/*
 * Fills the track-info fields from the item alone, with artist, album, year and shoutcast blank,
 * and then shows dialog 2.
 */
package com.ElraRia;

    final class Audio119441$18 implements Runnable {

        final Audio119441 activity;
        final AudioItem item;

        Audio119441$18(Audio119441 audio119441, AudioItem audioitem) {
            activity = audio119441;
            item = audioitem;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            activity.resetTrackInfoState();
            // Unlike the track-info callback, this updates the dialog state before any field is
            // set and before showingTrackInfo becomes true.
            activity.updateTrackInfoDialogState();
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.applyTrackInfoViews();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }
