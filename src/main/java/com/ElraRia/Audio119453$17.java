/*
 * Fills the window's track-info fields when track info arrives, using the item's title and
 * description plus the artist, album and year from the info, or empty strings when the info is
 * null. It then updates the display, removes dialog 3 and shows dialog 2.
 */
package com.ElraRia;

    final class Audio119453$17 implements TrackInfoListener {
		final AudioItem item;
		final Audio119453 audio;
		
		Audio119453$17(Audio119453 _window,
			AudioItem _item) { 
			this.audio = _window;
			this.item = _item;
		}
		
		@Override
		public void onTrackInfo(TrackInfo info) {
			this.audio.removeDialog(3);
			Audio119453.useArtistProbablySiteUrl(this.audio);
			
			this.audio.trackInfoTitle = item.title;
			
			if (info != null) {
				this.audio.trackInfoArtist = info.artist;
				this.audio.trackInfoAlbum = info.album;
				this.audio.trackInfoYear = info.year;
			}
			else {
				// A null info still shows the dialog, with the title and description only.
				this.audio.trackInfoArtist = "";
				this.audio.trackInfoAlbum = "";
				this.audio.trackInfoYear = "";
			}
			this.audio.trackInfoShoutcast = "";
			this.audio.trackInfoDescription = item.description;
			Audio119453.updateTrackInfo(this.audio);
			this.audio.showingTrackInfo = true;
			Audio119453.setAndShowDialogIfNeeded(this.audio);
			this.audio.showDialog(2);
		}
	};
