/*
 * Item search listener that holds one activity and the tapped item. A selected result is passed
 * with that item to the activity's showTrackInfo. An error stores its URI on the activity only for
 * codes -3 and -1.
 */
package com.mivorio.dev547329.app554478;

/**
 * Passes a loaded item on to showTrackInfo for the captured activity and item.
 */
final class Audio104976StatusCallback
  implements ItemSearch.ItemListener
{
  final Audio104976 activity;
  final AudioItem item;

  Audio104976StatusCallback(Audio104976 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackSelected(ItemResult result)
  {
    // The captured item, not anything taken from result, is passed as the first argument.
    this.activity.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only codes -3 and -1 keep the failing stream's URI, which the screen passes as the text, in
    // lastBadUri. Other errors are dropped.
    if ((code == -3) || (code == -1)) {
      this.activity.lastBadUri = uri;
    }
  }
}
