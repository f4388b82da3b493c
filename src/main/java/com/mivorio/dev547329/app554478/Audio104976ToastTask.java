/*
 * Runnable for a failed lookup that removes the track info progress dialog and shows the
 * unable_to_get_track_info text as a long toast. It does not change any track info field on the
 * activity.
 */
package com.mivorio.dev547329.app554478;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info is unavailable.
 */
final class Audio104976ToastTask
  implements Runnable
{
  final Audio104976 activity;

  Audio104976ToastTask(Audio104976 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio104976.DIALOG_GET_TRACK_INFO);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
