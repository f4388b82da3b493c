/*
 * Closes the progress dialog and fills the screen's track info fields from the item alone, with
 * artist, album, year and shoutcast blank. It then shows the track info dialog, in the same way
 * ItemInfoCallback does when its lookup returns nothing.
 */
package com.mivorio.dev547329.app554478;

final class ItemPrepareTask
        implements Runnable {

    final Audio104974 audio;
    final AudioItem item;

    ItemPrepareTask(Audio104974 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio104974.DIALOG_GET_TRACK_INFO);
        Audio104974.clearInfoLoader(audio);
        // Runs before showingTrackInfo is set, unlike in ItemInfoCallback.
        Audio104974.clearPendingItem(audio);

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio104974.resetTrackInfoScroll(audio);

        audio.showingTrackInfo = true;
        audio.showDialog(Audio104974.DIALOG_TRACK_INFO);
    }
}
