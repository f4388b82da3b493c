/*
 * Tag lookup listener for one item of an Audio104971 owner. It clears the task reference first,
 * then writes the info fields, blanking artist, album and year when the loader returned null. It
 * always blanks the shoutcast text and resets the scroll, and clears the pending item just before
 * showDialog.
 */
package com.mivorio.dev547329.app554478;

final class Audio104971TrackInfoCallback implements TrackInfoListener {
  final Audio104971 owner;
  
  final AudioItem item;
  
  Audio104971TrackInfoCallback(Audio104971 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
    // item.
    owner.removeDialog(Audio104971.DIALOG_GETTING_TRACK_INFO);
    owner.infoTask = null;
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    } 
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.pendingItem = null;
    owner.showDialog(Audio104971.DIALOG_TRACK_INFO);
  }
}
