/*
 * Receives loaded TrackInfo for an AudioItem and fills the Audio104989 track-info fields from it,
 * taking title and description from the item. A null TrackInfo leaves artist, album and year blank
 * so the dialog still opens; dialog 3 is removed and dialog 2 shown.
 */
package com.mivorio.dev547329.app554478;

final class TrackInfoLoadListener implements TrackInfoListener {
    final AudioItem item;
    final Audio104989 audio;

	TrackInfoLoadListener(Audio104989 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position is reset before showingTrackInfo is set and dialog 2 is shown.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
