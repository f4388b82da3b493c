package com.mivorio.dev547329.app554478;

final class Audio104972$17 implements TrackInfoListener {
  final /* synthetic */ Audio104972 this$0;
  
  final /* synthetic */ AudioItem val$item;
  
  Audio104972$17(Audio104972 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
    // item.
    this.this$0.removeDialog(3);
    this.this$0.setNotShowingTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.saveItemTrackInfo();
    this.this$0.showingTrackInfo = true;
    this.this$0.setShowingTrackInfo();
    this.this$0.showDialog(2);
  }
}
