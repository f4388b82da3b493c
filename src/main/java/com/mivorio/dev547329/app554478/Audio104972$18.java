package com.mivorio.dev547329.app554478;

final class Audio104972$18 implements Runnable {
  final /* synthetic */ Audio104972 this$0;
  
  final /* synthetic */ AudioItem val$item;
  
  Audio104972$18(Audio104972 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void run() {
    // Gives the same result as a null trackInfo: title and description come from the item, the
    // other fields are cleared, and dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.setNotShowingTrackInfo();
    this.this$0.setShowingTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.saveItemTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
