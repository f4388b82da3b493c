/*
 * Fallback runnable for Audio104983 that removes the getting-info dialog and clears infoLoader and
 * gettingTrackInfo. It then fills the track info fields from the item and shows the track info
 * dialog.
 */
package com.mivorio.dev547329.app554478;

final class Audio104983ShowInfoTask implements Runnable {
    final Audio104983 activity;
    final AudioItem item;

    Audio104983ShowInfoTask(Audio104983 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run() {
      activity.removeDialog(Audio104983.DialogIndex_GETTING_TRACK_INFO);
      activity.infoLoader = null;
      activity.gettingTrackInfo = null;

      // Fallback used when no track info is available: only the title and description come from
      // the item and every other field is blank.
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      // The scroll is reset so the dialog starts at the top.
      activity.trackInfoScrollY = 0;

      // The flag is set before showDialog, so it already holds while the dialog is created.
      activity.showingTrackInfo = true;
      activity.showDialog(Audio104983.DialogIndex_TRACK_INFO);
    }
  }
