/*
 * Shows dialog 2 with only the AudioItem's title and description. It removes dialog 3, resets and
 * prepares the track info, blanks the other fields and refreshes the views.
 */
package com.ElraRia;

final class Audio119316$18 implements Runnable
{

	Audio119316$18 (Audio119316 audio119316, AudioItem audioitem)
	{
		audio = audio119316;
		item = audioitem;
	}

	final Audio119316 audio;
	final AudioItem item;

	@Override
	public final void run ()
	{
		audio.removeDialog (3);
		Audio119316.resetTrackInfo (audio);
		Audio119316.prepareTrackInfoDialog (audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio119316.updateTrackInfoViews (audio);
		audio.showingTrackInfo = true;
		audio.showDialog (2);
	}
}
