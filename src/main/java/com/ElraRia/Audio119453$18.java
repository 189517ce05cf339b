/*
 * Fills the window's track-info fields using only the item's title and description, with every
 * other field empty, then removes dialog 3 and shows dialog 2. Unlike Audio119453$17, it calls
 * setAndShowDialogIfNeeded before the fields are filled.
 */
package com.ElraRia;

    final class Audio119453$18 implements Runnable {
		final AudioItem item;
		final Audio119453 audio;
		
		Audio119453$18(Audio119453 _window,
			AudioItem _item) { 
			this.audio = _window;
			this.item = _item;
		}
		
		@Override
		public void run () {
			this.audio.removeDialog(3);
			Audio119453.useArtistProbablySiteUrl(this.audio);
			
			Audio119453.setAndShowDialogIfNeeded(this.audio);
			
			this.audio.trackInfoTitle = item.title;
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
			this.audio.trackInfoShoutcast = "";

			this.audio.trackInfoDescription = item.description;
			
			Audio119453.updateTrackInfo(this.audio);
			this.audio.showingTrackInfo = true;
			this.audio.showDialog(2);
		}
	};
