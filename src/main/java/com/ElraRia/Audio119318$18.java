/*
 * Shows track info for an AudioItem from its title and description alone, with artist, album, year
 * and shoutcast left empty, then opens dialog 2.
 */
package com.ElraRia;

final class Audio119318$18 implements Runnable {

    final Audio119318 owner;
    final AudioItem item;

    Audio119318$18(Audio119318 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio119318.access$5300(owner);
        // Here access$5500 runs before the fields are filled, while the listener path calls it
        // after setting showingTrackInfo.
        Audio119318.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio119318.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
