/*
 * Handles the result of a track-info lookup for one AudioItem. It removes dialog 3, fills the
 * activity's track-info fields from the result and the item, and then shows dialog 2 with
 * showingTrackInfo set.
 */
package com.ElraRia;

final class Audio119434$17
	implements TrackInfoListener
{
	final Audio119434 outer;
	final AudioItem val$a;

	Audio119434$17(Audio119434 activity, AudioItem item)
	{
		outer = activity;
		val$a = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		Audio119434.access$5300(outer);
		outer.trackInfoTitle = val$a.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$a.description;
		Audio119434.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio119434.access$5500(outer);
		outer.showDialog(2);
	}
}
