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
        // Dialog 3 is dismissed before the info dialog 2 is shown.
        audio.removeDialog(3);
        Audio104974.resetTrackInfo(audio);

        audio.trackInfoTitle = item.title;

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

        Audio104974.refreshTrackInfoViews(audio);
        // The flag is set before updateTrackInfoState runs, unlike in ItemPrepareTask.
        audio.showingTrackInfo = true;
        Audio104974.updateTrackInfoState(audio);
        audio.showDialog(2);
    }
}
