package com.mivorio.dev547329.app554478;

import android.widget.Toast;

final class Audio104971$19 implements Runnable {
  final /* synthetic */ Audio104971 this$0;
  
  Audio104971$19(Audio104971 audio) {
    this.this$0 = audio;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Dismisses dialog 3. A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
