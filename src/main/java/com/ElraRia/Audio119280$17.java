/*
 * Callback that fills the activity's track-info fields once track details arrive, then shows
 * dialog 2. It removes dialog 3 first, takes the title and description from the item and the
 * artist, album and year from the result, and blanks those three when the result is null.
 */
package com.ElraRia;

final class Audio119280$17 implements TrackInfoListener {

    final Audio119280 audio;
    final AudioItem item;

    Audio119280$17(Audio119280 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.manageDialogs();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDlg();
        audio.showingTrackInfo = true;
        audio.notifyTrackInfo();
        audio.showDialog(2);
    }
}
