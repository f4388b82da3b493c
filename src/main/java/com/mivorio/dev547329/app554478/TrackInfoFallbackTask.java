package com.mivorio.dev547329.app554478;

/**
 * Fills track info from the item alone, with the same empty fields a null info produces in
 * TrackInfoLoadedListener, then shows the track info dialog.
 */
final class TrackInfoFallbackTask implements Runnable {
	final Audio104984 audio;
	final AudioItem item;

	TrackInfoFallbackTask(final Audio104984 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio104984.DIALOG_GETTING_TRACK_INFO_ID);
		audio.trackInfoTask = null;
		this.audio.trackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio104984.DIALOG_TRACK_INFO_ID);
	}
}
