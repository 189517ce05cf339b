/*
 * Runnable that closes dialog 3 and fills the outer track info fields from the item alone. Artist,
 * album, year and shoutcast are left empty. It then sets showingTrackInfo and opens dialog 2.
 */
package com.ElraRia;

// Shows the track info dialog without tag details

final class Audio119284$18 implements Runnable {
	final Audio119284 outer;
	final AudioItem item;

	Audio119284$18(Audio119284 Audio, AudioItem item) {
		super();
		outer = Audio;
		this.item = item;
	}
	
    @Override
    public final void run () {
		outer.removeDialog(3);
		Audio119284.access$5300(outer);
		Audio119284.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio119284.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
    }
}
