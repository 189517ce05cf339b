/*
 * Shows track info from the item alone: it removes dialog 3, takes title and description from the
 * item, blanks artist, album, year and shoutcast, then shows dialog 2.
 */
package com.ElraRia;

final class Audio119279$18 implements Runnable {
	Audio119279$18(final Audio119279 activity, final AudioItem item) {
		this.outer = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio119279.access$5300(outer);
		Audio119279.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio119279.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	final Audio119279 outer;
	final AudioItem item;
}
