package com.mivorio.dev547329.app554478;

final class  Audio104983$17 implements TrackInfoListener {
    final Audio104983 activity;
    final AudioItem item;

    Audio104983$17(Audio104983 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info) {
      // 3: waiting for track info dialog
      activity.removeDialog(3);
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
      activity.trackInfoScrollY = 0;

      // The flag is set before dialog 2 is shown. Here the pending track is forgotten after the
      // fields are filled, unlike the fallback path.
      activity.showingTrackInfo = true;
      activity.gettingTrackInfo = null;
      // 2: track info dialog
      activity.showDialog(2);
    }
  }
