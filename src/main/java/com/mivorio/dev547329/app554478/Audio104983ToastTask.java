/*
 * Runnable that closes Audio104983's getting-track-info dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev547329.app554478;

import android.widget.Toast;

final class Audio104983ToastTask implements Runnable {
    final Audio104983 activity;

    Audio104983ToastTask(Audio104983 activity) {
      this.activity = activity;
    }

    @Override
    public final void run() {
      activity.removeDialog(Audio104983.DialogIndex_GETTING_TRACK_INFO);
      // Only the waiting dialog is removed. The stored track info fields are not cleared here.
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
