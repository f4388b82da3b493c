/*
 * Hands the tags read for one item to an Audio104986 screen. It removes dialog 3, clears the
 * screen's task and pending item, fills the screen's track-info fields from the item and the tags,
 * and shows dialog 2.
 */
package com.mivorio.dev547329.app554478;

final class TrackTagsListener implements TrackInfoListener {
    private final Audio104986 activity;
    private final AudioItem item;

    TrackTagsListener(Audio104986 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item.
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            // A failed read stores empty strings, so these fields are never null after this call.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // No shoutcast text is gathered on this path, so it is cleared and an earlier item's text
        // cannot carry over.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position goes back to 0 for each new item.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
