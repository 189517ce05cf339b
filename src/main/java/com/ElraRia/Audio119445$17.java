/*
 * When track info arrives, removes dialog 3 and resets the owner's track-info fields. It then
 * fills them from the item and the info, using empty strings if info is null, refreshes the view
 * and shows dialog 2. The shoutcast field is left blank either way.
 */
package com.ElraRia;

final class Audio119445$17 implements TrackInfoListener {
	final Audio119445 owner;
	final AudioItem item;

	Audio119445$17(Audio119445 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoView();
		owner.showDialog(2);
	}
}
