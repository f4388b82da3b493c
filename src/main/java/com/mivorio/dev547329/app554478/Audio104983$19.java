package com.mivorio.dev547329.app554478;

import android.widget.Toast;

final class  Audio104983$19 implements Runnable {
    final Audio104983 activity;

    Audio104983$19(Audio104983 activity) {
      this.activity = activity;
    }

    @Override
    public final void run() {
      // 3: waiting for track info dialog
      activity.removeDialog(3);
      // Only the waiting dialog is removed. The stored track info fields are not cleared here.
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
