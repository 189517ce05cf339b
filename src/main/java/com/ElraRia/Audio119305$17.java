package com.ElraRia;

final class Audio119305$17
		implements TrackInfoListener {
	
	Audio119305$17(final Audio119305 this$0, AudioItem audioItem)
	{
		this.this$0 = this$0;
		item = audioItem;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		// Clears dialog 3 and any open track info dialog before filling the fields, so dialog 2
		// opens with this item's data.
		this.this$0.removeDialog(3); 	
		this.this$0.dismissTrackInfoDialog();
		
		this.this$0.trackInfoTitle = item.title;
		
		// A null result blanks artist, album and year, so values from an earlier item do not show.
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		
		this.this$0.trackInfoDescription = item.description;
		this.this$0.updateTrackInfo();
		this.this$0.showingTrackInfo = true; 
		this.this$0.resetTrackInfoDialog();
		this.this$0.showDialog(2);
	}
	
	final Audio119305 this$0;
	final AudioItem item;

}
