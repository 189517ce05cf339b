/*
 * When track info arrives, removes dialog 3, fills the activity's track-info fields and shows
 * dialog 2. Title and description come from the item; artist, album and year come from info when
 * it is non-null.
 */
package com.ElraRia;

final class Audio119313$17 implements TrackInfoListener {
	final Audio119313 activity;
	final AudioItem item;
	Audio119313$17(Audio119313 outerClass, AudioItem audioItem_arg) {
	    super();
	    activity = outerClass; item = audioItem_arg;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			// A null info leaves these fields as empty strings rather than null.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoView();
		activity.showingTrackInfo = true;
		// Refresh runs after the fields are filled and showingTrackInfo is set.
		activity.refreshTrackInfo();
		activity.showDialog(2);
	}
}
