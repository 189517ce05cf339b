/*
 * On receiving track info, it clears the track-info fields, fills them from the item and the
 * result, refreshes the views, prepares the dialog and shows it.
 */
package com.ElraRia;

final class Audio119431$17 implements TrackInfoListener
{
	final Audio119431 audio;
	final AudioItem item;
	Audio119431$17( Audio119431 localAudio,
		AudioItem localAudioItem )
	{
		audio=localAudio;
		item=localAudioItem;
	}
	
@Override
public void onTrackInfoReceived(TrackInfo trackInfo)
{
	audio.removeDialog(3);
	audio.resetTrackInfo();
	audio.trackInfoTitle=item.title;
	// A null result still shows the dialog, with artist, album and year left empty.
	if (trackInfo != null) {
		audio.trackInfoArtist=trackInfo.artist;
		audio.trackInfoAlbum=trackInfo.album;
		audio.trackInfoYear=trackInfo.year;
	}
	else {
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
	}
	audio.trackInfoShoutcast="";	    
	audio.trackInfoDescription=item.description;
	audio.refreshTrackInfoViews();
	audio.showingTrackInfo=true;
	audio.prepareTrackInfoDialog();
	audio.showDialog(2);
}
}
