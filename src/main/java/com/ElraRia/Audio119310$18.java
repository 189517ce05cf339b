package com.ElraRia;

final class Audio119310$18 implements Runnable {
    final Audio119310 this$0;
    final AudioItem item;

    Audio119310$18(Audio119310 activity, AudioItem item) {
	    this$0 = activity;
	    this.item = item;
    }

    @Override
    public final void run() {
	    // Same outcome as Audio119310$17 with null track info: title and description only, other
	    // fields empty.
	    this$0.removeDialog(3);
	    this$0.cancelTrackInfoHandler();
	    this$0.clearRequestedDialogs();
	    this$0.trackInfoTitle = item.title;
	    this$0.trackInfoArtist = "";
	    this$0.trackInfoAlbum = "";
	    this$0.trackInfoYear = "";
	    this$0.trackInfoShoutcast = "";
	    this$0.trackInfoDescription = item.description;
	    this$0.setTrackInfoMessageStrings();
	    this$0.showingTrackInfo = true;
	    this$0.showDialog(2);
    }
}
