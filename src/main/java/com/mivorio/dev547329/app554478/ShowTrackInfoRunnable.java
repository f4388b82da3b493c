package com.mivorio.dev547329.app554478;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio104989 audio;

	ShowTrackInfoRunnable(Audio104989 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
