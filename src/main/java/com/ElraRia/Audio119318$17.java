/*
 * Takes the result of a track-info lookup for one AudioItem: closes dialog 3, copies the item's
 * title and description and the result's artist, album and year into the owner, marks track info
 * as showing and opens dialog 2.
 */
package com.ElraRia;

final class Audio119318$17 implements TrackInfoListener {

    final Audio119318 owner;
    final AudioItem item;

    Audio119318$17(Audio119318 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio119318.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio119318.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio119318.access$5500(owner);
        owner.showDialog(2);
    }
}
