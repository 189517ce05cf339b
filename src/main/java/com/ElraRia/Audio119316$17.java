/*
 * Once track info arrives, removes dialog 3 and resets the activity's track info. Fills the title
 * and description from the AudioItem, and artist, album and year from the TrackInfo, or blanks
 * when that is null. Then refreshes the views and shows dialog 2.
 */
package com.ElraRia;

final class Audio119316$17 implements TrackInfoListener
{

	Audio119316$17 (Audio119316 audio119316, AudioItem audioitem)
	{
		audio = audio119316;
		item = audioitem;
	}

	final Audio119316 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo (TrackInfo trackinfo)
	{
		audio.removeDialog (3);
		Audio119316.resetTrackInfo (audio);
		audio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio119316.updateTrackInfoViews (audio);
		audio.showingTrackInfo = true;
		Audio119316.prepareTrackInfoDialog (audio);
		audio.showDialog (2);
	}

}
