/*
 * Listener for the metadata lookup started for one item. onMetadataLoaded takes the title and
 * description from the captured item and artist, album and year from the TrackInfo. It also resets
 * the activity's loader, scroll and pending item, then shows the track info dialog.
 */
package com.mivorio.dev547329.app554478;

/**
 * Fills the track info fields from the lookup result and shows the track info dialog after
 * removing the progress dialog.
 */
final class Audio104976TrackInfoCallback
  implements TrackInfoListener
{
  final Audio104976 activity;
  final AudioItem item;

  Audio104976TrackInfoCallback(Audio104976 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackInfo info)
  {
    this.activity.removeDialog(Audio104976.DIALOG_GET_TRACK_INFO);
    // infoLoader is nulled as soon as the answer arrives, before any field is written.
    this.activity.infoLoader = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result clears artist, album and year so no values from a previous track remain. Title
    // and description always come from the item.
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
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
    // Each newly shown track starts scrolled to the top.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // pendingItem is cleared only after all fields are set, just before the dialog is shown.
    this.activity.pendingItem = null;
    this.activity.showDialog(Audio104976.DIALOG_TRACK_INFO);
  }
}
