package com.mivorio.dev547329.app554478;

/**
 * Passes a loaded item on to showTrackInfo for the captured activity and item.
 */
final class Audio104976$16
  implements ItemSearch.ItemListener
{
  final Audio104976 activity;
  final AudioItem item;

  Audio104976$16(Audio104976 paramAudio104976, AudioItem paramAudioItem)
  {
    this.activity = paramAudio104976;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackSelected(ItemResult paramItemResult)
  {
    this.activity.showTrackInfo(this.item, paramItemResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the failing stream's URI, which the screen passes as the text, in
    // lastBadHtml. Other errors are dropped.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.lastBadHtml = paramString;
    }
  }
}
