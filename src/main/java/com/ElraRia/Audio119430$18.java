package com.ElraRia;

/*
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio119430$18
implements Runnable
{
	final AudioItem item;
	final Audio119430 activity;

	Audio119430$18(Audio119430 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same outcome as the null-info path of Audio119430$17, except that clearTrackInfoLoading
		// runs before the fields are set. Every field but title and description is an empty
		// string, never null.
		activity.removeDialog(3);
		Audio119430.resetTrackInfo(activity);
		Audio119430.clearTrackInfoLoading(activity);
		activity.trackTitle = item.title;
		// no track info to get, in this case ...
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio119430.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
