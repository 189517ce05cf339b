/*
 * Closes dialog 3, cancels the track-info handler, and shows dialog 2 with only the item's title
 * and description, leaving artist, album, year and shoutcast text empty.
 */
package com.ElraRia;

final class Audio119310$18 implements Runnable {
    final Audio119310 outer;
    final AudioItem item;

    Audio119310$18(Audio119310 activity, AudioItem item) {
	    outer = activity;
	    this.item = item;
    }

    @Override
    public final void run() {
	    outer.removeDialog(3);
	    outer.cancelTrackInfoHandler();
	    outer.clearRequestedDialogs();
	    outer.trackInfoTitle = item.title;
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	    outer.setTrackInfoMessageStrings();
	    outer.showingTrackInfo = true;
	    outer.showDialog(2);
    }
}
