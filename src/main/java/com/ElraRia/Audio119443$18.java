/*
 * Runnable that shows track info for one item with only its title and description, blanking
 * artist, album, year and shoutcast; unlike Audio119443_17 it prepares the dialog before filling
 * the fields.
 */
package com.ElraRia;

final class Audio119443_18 implements Runnable {
	final Audio119443 outer;
	final private AudioItem item;

	Audio119443_18(Audio119443 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
