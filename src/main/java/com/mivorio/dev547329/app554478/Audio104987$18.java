package com.mivorio.dev547329.app554478;

final class Audio104987$18 implements java.lang.Runnable {
    final com.mivorio.dev547329.app554478.Audio104987 this$0;
    final com.mivorio.dev547329.app554478.AudioItem val$item;
    
    Audio104987$18(com.mivorio.dev547329.app554478.Audio104987 audio104987, com.mivorio.dev547329.app554478.AudioItem audioitem) {
        this.this$0 = audio104987;
        this.val$item = audioitem;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.stopRefreshSpinner();
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
