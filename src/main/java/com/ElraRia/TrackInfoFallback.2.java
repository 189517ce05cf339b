/*
 * Shows the track info dialog for one item using only its own title and description, clearing
 * artist, album, year and Shoutcast fields.
 */
package com.ElraRia;

final class TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Audio119444 outer;
	
	TrackInfoFallback(Audio119444 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);		// Hide "wait" message
		outer.stopShoutcastUpdates();
		outer.notifyTrackInfoShown();
		outer.trackInfoTitle = item.title;
		// Empty strings, not null, mark the missing metadata.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.showTrackInfoDescription();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
