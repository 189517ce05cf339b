/*
 * Runnable that shows the Audio119293 track-info dialog using only the item's title and
 * description. It removes dialog 3, clears pendingAudioItem and the task, then opens dialog 2.
 */
package com.ElraRia;

final class Audio119293_ShowTrackInfoTask implements Runnable {
	final Audio119293 activity;
	final AudioItem item;

	Audio119293_ShowTrackInfoTask(Audio119293 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same result as a null track info in the listener.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingAudioItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// This activity's showing flag is trackInfoShowing; it is set before showDialog(2).
		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}
}
