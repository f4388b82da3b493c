package com.mivorio.dev547329.app554478;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable.
 */
final class Audio104976$19
  implements Runnable
{
  final Audio104976 activity;

  Audio104976$19(Audio104976 paramAudio104976)
  {
    this.activity = paramAudio104976;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
