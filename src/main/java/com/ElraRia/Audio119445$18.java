/*
 * Fills the owner's track-info fields with only the item's title and description and leaves the
 * others empty. It removes dialog 3 and shows dialog 2, refreshing the view before the fields are
 * set.
 */
package com.ElraRia;

final class Audio119445$18 implements Runnable {
	final Audio119445 owner;
	final AudioItem item;

	Audio119445$18(Audio119445 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.refreshTrackInfoView();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
