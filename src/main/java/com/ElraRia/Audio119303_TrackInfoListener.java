/*
 * Receives the tag lookup for one Audio119303 item. It removes dialog 3 and stops the refresh
 * spinner, then copies artist, album and year from the TrackInfo, or empty strings when it is
 * null. Title and description come from the item. Finally it clears the lookup state and opens
 * dialog 2.
 */
package com.ElraRia;

/**
 * Fills the track info fields for one item and swaps dialog 3 for dialog 2.
 */
final class Audio119303_TrackInfoListener implements TrackInfoListener {
	final Audio119303 activity;

	final AudioItem item;

	Audio119303_TrackInfoListener(Audio119303 activity, AudioItem item) 
	{
	    this.activity = activity;

	    this.item = item;
	}

	// implements TrackInfoListener
	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
	    activity.removeDialog(3);
	    // The spinner is stopped as soon as a result arrives, whether or not it holds tags.
	    activity.stopRefreshSpinner();
	    activity.trackInfoTitle = item.title;
	    // With no TrackInfo, the fields are set to empty strings, so the dialog never shows values
	    // from an earlier track.
	    if (ti != null) {
	        activity.trackInfoArtist = ti.artist;
	        activity.trackInfoAlbum = ti.album;
	        activity.trackInfoYear = ti.year;
	    } else {
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	    }
	    // The Shoutcast field is always set to an empty string here, whatever the TrackInfo holds.
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    // All fields are set, and the lookup state cleared, before dialog 2 is shown, so the dialog
	    // shows this item.
	    activity.trackInfoScrollY = 0;
	    activity.showingTrackInfo = true;
	    activity.infoTask = null;
	    activity.gettingInfoItem = null;
	    activity.showDialog(2);
	}
}
