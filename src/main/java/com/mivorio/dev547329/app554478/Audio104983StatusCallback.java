/*
 * Item search listener for Audio104983 that keeps the activity and the tapped item. A selected
 * result goes to activity.showTrackInfo with that item. An error stores its URI in lastBadUri for
 * codes -3 and -1 only.
 */
package com.mivorio.dev547329.app554478;

final class Audio104983StatusCallback implements ItemSearch.ItemListener {
    final Audio104983 activity;
    final AudioItem item;

    Audio104983StatusCallback(Audio104983 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTrackSelected(ItemResult itemResult) {
      // The item captured when this listener was created is shown with the result.
      activity.showTrackInfo(item, itemResult);
    }

    @Override
    public final void onError(String uri, int code) {
      // keep the failing stream's URI only for these error codes
      switch (code) {
        case -3:
        case -1:
          // Any other error code leaves lastBadUri as it was, so an earlier URI is kept.
          activity.lastBadUri = uri;
          break;
      }
    }

}
