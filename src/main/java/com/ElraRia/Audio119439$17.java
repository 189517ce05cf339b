/*
 * Track info callback bound to one audio item: it closes dialog 3 and the progress dialog, copies
 * the result into the outer object's track info fields, then opens dialog 2.
 */
package com.ElraRia;

    final class Audio119439$17 implements TrackInfoListener {

    final AudioItem val$item;
    
    Audio119439$17(Audio119439 audio119439, final AudioItem item)
    {
        outer = audio119439;
        val$item = item;
    }
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        outer.removeDialog(3);
        outer.dismissProgressDialog();
        outer.trackInfoTitle = val$item.title;
        // A null trackInfo blanks artist, album and year rather than failing; title and
        // description always come from the item.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        // Fields are reset and showingTrackInfo set before the views update, so dialog 2 opens
        // with current values.
        outer.resetTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.updateTrackInfoViews();
        outer.showDialog(2);
        return;
	}
    final Audio119439 outer;
    
}
