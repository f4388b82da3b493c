/*
 * Metadata listener for one Audio104987 item. onMetadataLoaded removes the progress dialog and
 * stops the refresh spinner. It takes the title and description from the item and artist, album
 * and year from the TrackInfo, then shows the track info dialog.
 */
package com.mivorio.dev547329.app554478;

final class Audio104987TrackInfoCallback implements TrackInfoListener {
    final Audio104987 owner;
    final AudioItem item;
    
    Audio104987TrackInfoCallback(Audio104987 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(TrackInfo info) {
        owner.removeDialog(Audio104987.DIALOG_GET_TRACK_INFO);
        owner.stopRefreshSpinner();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            // A null TrackInfo gives empty strings, not nulls, so no value from an earlier track
            // remains.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each newly shown track opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.trackInfoShowing = true;
        // trackInfoItem is cleared here after the fields are set, unlike the fallback runnable,
        // which clears it before.
        owner.trackInfoItem = null;
        owner.showDialog(Audio104987.DIALOG_TRACK_INFO);
    }
}
