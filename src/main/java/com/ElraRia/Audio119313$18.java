/*
 * Shows dialog 2 for an item that has no looked-up details. Title and description are taken from
 * the item and the other track-info fields are left empty.
 */
package com.ElraRia;

final class Audio119313$18 implements Runnable {
	final Audio119313 activity;
	final AudioItem item;
	Audio119313$18(Audio119313 outerClass, AudioItem audioItem_arg) {
	    super();
	    activity = outerClass; item = audioItem_arg;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// Unlike the TrackInfoListener callback, this refreshes before the fields are filled.
		activity.refreshTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
