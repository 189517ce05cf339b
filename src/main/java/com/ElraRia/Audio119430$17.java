package com.ElraRia;

/*
 * Sets up the track info from the result of the track info request and shows
 * the track info dialog.
 */
final class Audio119430$17
implements TrackInfoListener
{
	final AudioItem item;
	final Audio119430 activity;

	Audio119430$17(Audio119430 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio119430.resetTrackInfo(activity);
		activity.trackTitle = item.title;
		// A null result still shows the dialog, with empty strings rather than nulls for artist,
		// album and year.
		if ( null != trackInfo ) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// Must follow every field assignment so the views show the new values. showingTrackInfo is
		// set before showDialog(2).
		Audio119430.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio119430.clearTrackInfoLoading(activity);
		activity.showDialog(2);
	}
}
