/*
 * Runnable that shows dialog 2 for one item using only its title and description. Every other
 * track-info field is blanked after dialog 3 is removed.
 */
package com.ElraRia;

final class Audio119434$18 implements Runnable
{
	final Audio119434 activity;
	final AudioItem val$a;

	Audio119434$18(Audio119434 activity, AudioItem item)
	{
		this.activity = activity;
		val$a = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio119434.access$5300(activity);
		Audio119434.access$5500(activity);
		activity.trackInfoTitle = val$a.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$a.description;
		Audio119434.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
