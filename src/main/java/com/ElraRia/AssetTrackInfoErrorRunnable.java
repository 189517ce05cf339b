/*
 * Fallback that shows the Audio119311 track-info dialog with only the item's own title and
 * description. run removes dialog 3 and clears the activity's lookup task and pending item. It
 * blanks every looked-up field, resets the scroll position, then sets the showing flag and opens
 * dialog 2.
 */
package com.ElraRia;

/**
 * A runnable that displays minimal track info, without any loaded details,
 * on the main activity.
 */
@SuppressWarnings("synthetic-access")
final class AssetTrackInfoErrorRunnable implements Runnable {

	final Audio119311 outer;
	final AudioItem item;

	/**
	 * Construct with the activity and track for which track info is being loaded.
	 *
	 * @param outerActivity The main activity.
	 * @param itemTrack The track for which track info is being loaded.
	 */
	AssetTrackInfoErrorRunnable(final Audio119311 outerActivity, final AudioItem itemTrack) {
		outer = outerActivity;
		item = itemTrack;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown. Clearing trackInfoTask and
		// gettingTrackItem ends the lookup state for this item.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.gettingTrackItem = null;
		// Only the title and description come from the item; the other fields are blanked.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Resetting the scroll to 0 makes the dialog open at the top rather than where an earlier
		// track was left.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
