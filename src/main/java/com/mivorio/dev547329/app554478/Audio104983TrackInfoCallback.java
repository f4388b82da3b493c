/*
 * Metadata listener for one Audio104983 item. When the lookup answers, it removes the progress
 * dialog and drops infoLoader. It takes the title and description from the item and artist, album
 * and year from the TrackInfo when there is one, then shows the track info dialog.
 */
package com.mivorio.dev547329.app554478;

final class Audio104983TrackInfoCallback implements TrackInfoListener {
    final Audio104983 activity;
    final AudioItem item;

    Audio104983TrackInfoCallback(Audio104983 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
      activity.removeDialog(Audio104983.DialogIndex_GETTING_TRACK_INFO);
      // infoLoader is cleared first, before any track info field is written.
      activity.infoLoader = null;

      activity.trackInfoTitle = item.title;
      // A null info leaves artist, album and year as empty strings rather than null.
      if(info != null) {
        activity.trackInfoArtist = info.artist;
        activity.trackInfoAlbum = info.album;
        activity.trackInfoYear = info.year;
      } else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
      }
      // The shoutcast field is always blank for this track info.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      // The scroll starts at zero for each newly shown track.
      activity.trackInfoScrollY = 0;

      // The flag is set before the track info dialog is shown. Here the pending track is
      // forgotten after the fields are filled, unlike the fallback path.
      activity.showingTrackInfo = true;
      activity.gettingTrackInfo = null;
      activity.showDialog(Audio104983.DialogIndex_TRACK_INFO);
    }
  }
