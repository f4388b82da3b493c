/*
 * Runnable that, when run, removes the lookup progress dialog and clears the activity's infoLoader
 * and pendingItem. It then fills the track info fields with the item's title and description and
 * blanks for the rest, and shows the track info dialog. It calls Activity dialog methods, so run()
 * belongs on the activity's UI thread.
 */
package com.mivorio.dev547329.app554478;

/**
 * Shows track info from the item alone, with every looked-up field blank.
 */
final class Audio104976ShowInfoTask
  implements Runnable
{
  final Audio104976 activity;
  final AudioItem item;

  Audio104976ShowInfoTask(Audio104976 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // The progress dialog is removed before the track info dialog is shown, as in the lookup
    // listener.
    this.activity.removeDialog(Audio104976.DIALOG_GET_TRACK_INFO);
    this.activity.infoLoader = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The scroll is reset so the dialog opens at the top, not where the previous track's info was
    // left.
    this.activity.trackInfoScrollY = 0;
    // The flag is set before showDialog, so it is already true while the dialog is built.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio104976.DIALOG_TRACK_INFO);
  }
}
