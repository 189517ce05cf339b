/*
 * Fills the owner's track-info fields from the item's title and description, blanking the rest,
 * after removing dialog 3, stopping timers and posting an update; it then formats the fields,
 * marks them showing and shows dialog 2.
 */
package com.ElraRia;

final class TrackDescriptionRunnable implements Runnable {

	final Audio119321 owner;
	final AudioItem item;

	TrackDescriptionRunnable(final Audio119321 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.stopTimers();
		owner.postUpdate();

		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;

		owner.formatTrackInfo();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
