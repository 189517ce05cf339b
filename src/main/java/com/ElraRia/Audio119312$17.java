/*
 * Takes the track details loaded for one audio item, closes dialog 3, copies the item's title and
 * description and the artist, album and year into the activity's track-info fields, then opens
 * dialog 2 with showingTrackInfo set.
 */
package com.ElraRia;

final class Audio119312$17 implements TrackInfoListener {
	
    final Audio119312 audio;
    final AudioItem item;

    Audio119312$17(Audio119312 paramAudio119312, AudioItem paramAudioItem) {
        this.audio = paramAudio119312;
        this.item = paramAudioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {
    	this.audio.removeDialog(3);
    	
        Audio119312.access$5300(this.audio);
        
        this.audio.trackInfoTitle = this.item.title;
        
        // A null result still opens dialog 2; artist, album and year become empty strings so that
        // no field keeps values from an earlier track.
        if(paramTrackInfo != null) {
            this.audio.trackInfoArtist = paramTrackInfo.artist;
            this.audio.trackInfoAlbum = paramTrackInfo.album;
            this.audio.trackInfoYear = paramTrackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio119312.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        
        Audio119312.access$5500(this.audio);
        
        this.audio.showDialog(2);
    }

}
