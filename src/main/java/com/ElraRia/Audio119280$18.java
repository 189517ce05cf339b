/*
 * Shows dialog 2 for an item using only its title and description, blanking artist, album, year
 * and shoutcast. Unlike Audio119280$17, it calls notifyTrackInfo before the fields are filled in.
 */
package com.ElraRia;

final class Audio119280$18 implements Runnable {

    final Audio119280 audio;
    final AudioItem item;

    Audio119280$18(Audio119280 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.manageDialogs();
        audio.notifyTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDlg();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
