/*
 * Shows an item's track info without fetched details: fields are reset, title and description come
 * from the item, the rest are set empty, and dialog 3 gives way to dialog 2.
 */
package com.ElraRia;

final class Audio119294$18 implements Runnable {

	/*ctor*/ Audio119294$18(Audio119294 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	private final Audio119294 outer;
	private final AudioItem item;
	
	@Override
	public final void run() {
    	outer.removeDialog(3);
		outer.resetTrackInfoFields();
    	outer.dismissLoadingState();
    	outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
    	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;
    	outer.updateTrackInfoViews();
    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
    }
}
