/*
 * Listener that puts the tag lookup result for one Audio119293 item into the activity's track-info
 * fields and opens dialog 2. Artist, album and year come from the TrackInfo, or are set to empty
 * strings when it is null. Title and description always come from the item.
 */
package com.ElraRia;

final class Audio119293_TrackInfoListener implements TrackInfoListener {
	final Audio119293 activity;
	final AudioItem item;

	Audio119293_TrackInfoListener(Audio119293 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		activity.removeDialog(3);
		// Clearing the task and pendingAudioItem marks the lookup finished before the dialog
		// opens.
		activity.trackInfoTask = null;
		activity.pendingAudioItem = null;
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared for this kind of item.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Scroll reset to the top for the newly shown track.
		activity.trackInfoScrollY = 0;
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}
}
