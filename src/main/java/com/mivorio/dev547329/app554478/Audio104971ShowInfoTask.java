/*
 * Runnable that ends a track info lookup on an Audio104971 owner without any metadata. The running
 * task and the pending item are cleared before the info fields are written, and showingTrackInfo
 * is set before showDialog is called.
 */
package com.mivorio.dev547329.app554478;

final class Audio104971ShowInfoTask implements Runnable {
  final Audio104971 owner;
  
  final AudioItem item;
  
  Audio104971ShowInfoTask(Audio104971 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Gives the same result as a null trackInfo: title and description come from the item, the
    // other fields are cleared, and dialog 2 is shown.
    owner.removeDialog(Audio104971.DIALOG_GETTING_TRACK_INFO);
    owner.infoTask = null;
    owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(Audio104971.DIALOG_TRACK_INFO);
  }
}
