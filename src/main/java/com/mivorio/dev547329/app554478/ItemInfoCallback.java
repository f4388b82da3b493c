/*
 * When track metadata arrives, closes the progress dialog and fills the screen's track info fields
 * from the item's title and description and from the metadata. It then clears the pending item and
 * shows the track info dialog. The shoutcast field is always blank.
 */
package com.mivorio.dev547329.app554478;

final class ItemInfoCallback
        implements TrackInfoListener {

    final Audio104974 audio;
    final AudioItem item;

    ItemInfoCallback(Audio104974 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackInfo info) {
        // The progress dialog is dismissed before the info dialog is shown.
        audio.removeDialog(Audio104974.DIALOG_GET_TRACK_INFO);
        Audio104974.clearInfoLoader(audio);

        audio.trackInfoTitle = item.title;

        // A null result blanks artist, album and year instead of keeping values from an earlier
        // track.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio104974.resetTrackInfoScroll(audio);
        // The flag is set before clearPendingItem runs, unlike in ItemPrepareTask.
        audio.showingTrackInfo = true;
        Audio104974.clearPendingItem(audio);
        audio.showDialog(Audio104974.DIALOG_TRACK_INFO);
    }
}
