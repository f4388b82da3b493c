package com.mivorio.dev547329.app554478;

final class Audio104987$17 implements TrackInfoListener {
    final com.mivorio.dev547329.app554478.Audio104987 this$0;
    final com.mivorio.dev547329.app554478.AudioItem val$item;
    
    Audio104987$17(com.mivorio.dev547329.app554478.Audio104987 audio104987, com.mivorio.dev547329.app554478.AudioItem audioitem) {
        this.this$0 = audio104987;
        this.val$item = audioitem;
    }
    
    @Override
    public final void onMetadataLoaded(com.mivorio.dev547329.app554478.TrackInfo result) {
        this.this$0.removeDialog(3);
        this.this$0.stopRefreshSpinner();
        this.this$0.trackInfoTitle = val$item.title;
        if (result != null) {
            this.this$0.trackInfoArtist = result.artist;
            this.this$0.trackInfoAlbum = result.album;
            this.this$0.trackInfoYear = result.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoShowing = true;
        // trackInfoItem is cleared here after the fields are set, unlike the fallback runnable,
        // which clears it before.
        this.this$0.trackInfoItem = null;
        this.this$0.showDialog(2);
    }
}
