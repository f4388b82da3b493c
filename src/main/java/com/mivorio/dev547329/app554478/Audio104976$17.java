package com.mivorio.dev547329.app554478;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 after removing dialog 3.
 */
final class Audio104976$17
  implements TrackInfoListener
{
  final Audio104976 activity;
  final AudioItem item;

  Audio104976$17(Audio104976 paramAudio104976, AudioItem paramAudioItem)
  {
    this.activity = paramAudio104976;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadataLoaded(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.infoLoader = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result clears artist, album and year so no values from a previous track remain. Title
    // and description always come from the item.
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Always cleared, whatever the lookup returned.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
}
