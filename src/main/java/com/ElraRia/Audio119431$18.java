/*
 * Shows the track-info dialog with only the item's title and description. The dialog is prepared
 * before the fields are filled, and artist, album and year stay empty.
 */
package com.ElraRia;

final class Audio119431$18 implements Runnable
{
	final Audio119431 audio;
	final AudioItem item;
	Audio119431$18( Audio119431 localAudio,
		AudioItem localAudioItem )
	{
		audio=localAudio;
		item=localAudioItem;
	}
	
@Override
public void run()
{
	audio.removeDialog(3);
	audio.resetTrackInfo();
	audio.prepareTrackInfoDialog();
	audio.trackInfoTitle=item.title;
	audio.trackInfoArtist="";
	audio.trackInfoAlbum="";
	audio.trackInfoYear="";
	audio.trackInfoShoutcast="";	    
	audio.trackInfoDescription=item.description;
	audio.refreshTrackInfoViews();		
	audio.showingTrackInfo=true;
	audio.showDialog(2);
}
}
