package com.ElraRia;

/**
 * Shows track info without a lookup result. Only title and description are filled, and artist,
 * album, year and shoutcast are blank.
 */
final class Audio119305$18
		implements Runnable {
	
	Audio119305$18(final Audio119305 this$0, AudioItem audioItem)
	{
		this.this$0 = this$0;
		item = audioItem;
	}
	
	@Override
	public void run()
	{
		this.this$0.removeDialog(3); 	
		this.this$0.dismissTrackInfoDialog();
		this.this$0.resetTrackInfoDialog();
		
		this.this$0.trackInfoTitle = item.title;
		
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = item.description;
		this.this$0.updateTrackInfo();
		this.this$0.showingTrackInfo = true; 
		this.this$0.showDialog(2);
	}
	
	final Audio119305 this$0;
	final AudioItem item;

}
