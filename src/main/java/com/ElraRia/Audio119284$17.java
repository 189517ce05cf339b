/*
 * Tag listener for one item. It closes dialog 3 and sets the outer track info fields, taking the
 * title and description from the item and the artist, album and year from the tags. It then sets
 * showingTrackInfo and opens dialog 2.
 */
package com.ElraRia;

// Shows the track info dialog, with the tag details when they were read

final class Audio119284$17
	implements TrackInfoListener
{

	final Audio119284 outer;
	final AudioItem item;

	Audio119284$17(Audio119284  Audio, AudioItem item)
	{
		super();
		outer = Audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo arg)
	{
		outer.removeDialog(3);
		Audio119284.access$5300(outer);
		outer.trackInfoTitle = item.title;
		// Without tags the three fields become empty strings, so the dialog shows blanks instead
		// of earlier values.
		if (arg != null) {
			outer.trackInfoArtist = arg.artist;
			outer.trackInfoAlbum = arg.album;
			outer.trackInfoYear = arg.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio119284.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio119284.access$5500(outer);
		outer.showDialog(2);
	}
}
