/*
 * Item search listener for an Audio104971 owner. It holds the owner and the item fixed at
 * construction. A selected result goes to showTrackInfo. An error only ever writes the owner's
 * lastBadUri and leaves its dialogs and task fields alone.
 */
package com.mivorio.dev547329.app554478;

/**
 * Passes fetch results to the activity along with the item that was captured when the fetch began.
 */
final class Audio104971StatusCallback implements ItemSearch.ItemListener {
  final Audio104971 owner;
  
  final AudioItem item;
  
  Audio104971StatusCallback(Audio104971 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackSelected(ItemResult result) {
    owner.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String uri, int status) {
    // Only statuses -3 and -1 keep the failing stream's URI in lastBadUri. Other statuses are
    // ignored.
    if (status == -3 || status == -1)
      owner.lastBadUri = uri; 
  }
}
