/*
 * Shows an AudioItem's track info from its title and description alone: it clears the pending info
 * task and item, blanks artist, album, year and shoutcast, resets scrolling, then swaps dialog 3
 * for dialog 2.
 */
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
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
