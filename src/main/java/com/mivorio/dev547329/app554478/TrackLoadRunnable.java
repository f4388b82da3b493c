/*
 * Finishes a track-info lookup on the Audio104986 screen using only the AudioItem. It clears the
 * activity's pending task and item, fills the track-info fields and opens the info dialog.
 */
package com.mivorio.dev547329.app554478;

final class TrackLoadRunnable implements Runnable {
    private final Audio104986 activity;
    private final AudioItem item;

    TrackLoadRunnable(Audio104986 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as TrackTagsListener, except the artist, album and year fields are
        // always blank here.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position is reset to 0, so each newly shown track opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
