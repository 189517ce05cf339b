/*
 * On arrival of track info for one item, fills the outer fields: title and description from the
 * item, artist, album and year from the result, or empty strings when it is null. It then updates
 * the views, marks track info as shown and replaces dialog 3 with dialog 2.
 */
package com.ElraRia;

final class Audio119294$17 implements TrackInfoListener {

	/*ctor*/ Audio119294$17(Audio119294 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	private final Audio119294 outer;
	private final AudioItem item;

	@Override
	public final void onTrackInfoReceived(TrackInfo trackInfo) {
		
		outer.removeDialog(3);
		outer.resetTrackInfoFields();
		outer.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		
    	outer.showingTrackInfo = true;
    	outer.dismissLoadingState();
    	outer.showDialog(2);
	}
}
