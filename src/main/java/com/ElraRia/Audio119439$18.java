/*
 * Runnable that shows track info for one item without fetched details: it closes dialog 3 and the
 * progress dialog, takes title and description from the item, blanks the other fields and opens
 * dialog 2.
 */
package com.ElraRia;

	final class Audio119439$18  implements Runnable {
    
    final AudioItem val$item;
    
    Audio119439$18(Audio119439 audio119439, final AudioItem item)
    {
        outer = audio119439;
        val$item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
            outer.dismissProgressDialog();
            outer.updateTrackInfoViews();
            outer.trackInfoTitle = val$item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = val$item.description;
            outer.resetTrackInfoFields();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
    }
    
    final Audio119439 outer;
    
}
