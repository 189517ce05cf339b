/*
 * Closes dialog 3 and opens dialog 2 showing only the item's title and description, with every
 * other track info field blank.
 */
package com.ElraRia;

final class Audio119275$18 implements Runnable {

	final AudioItem item;
	final Audio119275 audio;

	Audio119275$18(Audio119275 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio119275.access$5300(audio);
		Audio119275.access$5500(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio119275.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
