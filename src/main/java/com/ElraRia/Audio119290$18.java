/*
 * Shows dialog 2 with only the item's title and description and every other track-info field
 * blank; unlike the track-info listener, it calls access$5500 before the fields are filled.
 */
package com.ElraRia;

final class Audio119290$18 implements Runnable {

	final Audio119290 outer;
	final AudioItem item;

	Audio119290$18(Audio119290 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio119290.access$5300(outer);
		Audio119290.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio119290.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
