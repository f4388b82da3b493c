/*
 * Runnable posted when a track info lookup on an Audio104971 owner fails. It removes the progress
 * dialog and then shows a long toast with the failure message.
 */
package com.mivorio.dev547329.app554478;

import android.widget.Toast;

final class Audio104971ToastTask implements Runnable {
  final Audio104971 owner;
  
  Audio104971ToastTask(Audio104971 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(Audio104971.DIALOG_GETTING_TRACK_INFO);
    // Dialog 3 is dismissed before the toast shows.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
