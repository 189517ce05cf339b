/*
 * Builds the fallback track-info view on Audio119303. It removes dialog 3 and stops the refresh
 * spinner, clears infoTask and gettingInfoItem, fills the fields from the item alone and opens
 * dialog 2.
 */
package com.ElraRia;

/**
 * Fallback that shows dialog 2 with only the item's own title and description.
 */
final class Audio119303_ShowTrackInfoTask implements Runnable {
	final Audio119303 activity;

	final AudioItem item;

	Audio119303_ShowTrackInfoTask(Audio119303 activity, AudioItem item) 
	{
	    this.activity = activity;

	    this.item = item;
	}

	// implements Runnable
	@Override
	public final void run()
	{
	    activity.removeDialog(3);
	    // The spinner is stopped along with dialog 3, so no busy indicator remains once the
	    // fallback dialog is shown.
	    activity.stopRefreshSpinner();
	    activity.infoTask = null;
	    activity.gettingInfoItem = null;
	    // Fields not taken from the item are set to empty strings, so nothing from an earlier
	    // track remains.
	    activity.trackInfoTitle = item.title;
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    // Scroll reset so the dialog starts at the top.
	    activity.trackInfoScrollY = 0;
	    activity.showingTrackInfo = true;
	    activity.showDialog(2);
	}
}
