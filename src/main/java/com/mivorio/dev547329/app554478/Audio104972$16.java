package com.mivorio.dev547329.app554478;

/**
 * Passes fetch results to the activity along with the item that was captured when the fetch began.
 */
final class Audio104972$16 implements ItemSearch.ItemListener {
  final /* synthetic */ Audio104972 this$0;
  
  final /* synthetic */ AudioItem val$item;
  
  Audio104972$16(Audio104972 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onTrackSelected(ItemResult result) {
    this.this$0.handleItemResult(this.val$item, result);
  }
  
  @Override
  public final void onError(String html, int status) {
    // Only statuses -3 and -1 keep the failing stream's URI, which the screen passes as html, in
    // lastBadHtml. Other statuses are ignored.
    if (status == -3 || status == -1)
      this.this$0.lastBadHtml = html; 
  }
}
