package com.mivorio.dev547329.app554478;

/**
 * Shows track info from the item alone, with every looked-up field blank.
 */
final class Audio104976$18
  implements Runnable
{
  final Audio104976 activity;
  final AudioItem item;

  Audio104976$18(Audio104976 paramAudio104976, AudioItem paramAudioItem)
  {
    this.activity = paramAudio104976;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before dialog 2 is shown, as in the lookup listener.
    this.activity.removeDialog(3);
    this.activity.infoLoader = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
