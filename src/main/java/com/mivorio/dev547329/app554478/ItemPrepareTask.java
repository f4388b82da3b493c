package com.mivorio.dev547329.app554478;

/**
 * Shows the info dialog with only the item's title and description.
 */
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
        audio.removeDialog(3);
        Audio104974.resetTrackInfo(audio);
        // Runs before showingTrackInfo is set, so it sees the previous value.
        Audio104974.updateTrackInfoState(audio);

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio104974.refreshTrackInfoViews(audio);

        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
