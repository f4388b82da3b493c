/*
 * Handles arriving track metadata: closes the progress dialog, clears the pending task and item,
 * and fills the screen's track-info fields. Title and description come from the item; artist,
 * album and year come from the info, or are empty strings when info is null. Scroll resets to the
 * top before the track info dialog opens.
 */
package com.mivorio.dev547329.app554478;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio104984 audio;
	final AudioItem item;

	TrackInfoLoadedListener(final Audio104984 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackInfo info) {
		this.audio.removeDialog(Audio104984.DIALOG_GETTING_TRACK_INFO_ID);
		audio.trackInfoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.trackInfoItem = null;
		this.audio.showDialog(Audio104984.DIALOG_TRACK_INFO_ID);
	}
}
