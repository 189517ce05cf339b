/*
 * Runnable that removes owner dialog 3, resets the owner's track-info fields, fills title and
 * description from the item with the other text fields emptied, then shows dialog 2.
 */
package com.ElraRia;

final class ShowTrackInfoTask
		implements Runnable {

	ShowTrackInfoTask(Audio119322 owner0, AudioItem item0) {
		owner = owner0;
		item = item0;
	}

	final Audio119322 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.resetTrackInfo();
		owner.refreshTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final AudioItem item;
}
