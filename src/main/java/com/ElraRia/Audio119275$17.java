/*
 * Fills the track info fields for an item once its details arrive, then shows dialog 2 in place of
 * dialog 3.
 */
package com.ElraRia;

final class Audio119275$17 implements TrackInfoListener {

	final AudioItem item;
	final Audio119275 audio;

	Audio119275$17(Audio119275 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		Audio119275.access$5300(audio);
		audio.trackInfoTitle = item.title;
		// Without details, artist, album and year are blanked so values from an earlier item are
		// not shown.
		if(trackinfo != null)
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
		Audio119275.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio119275.access$5500(audio);
		audio.showDialog(2);
	}
}
