package com.mivorio.dev547329.app554478;

import android.widget.Toast;

final class Audio104987$19 implements java.lang.Runnable {
    final com.mivorio.dev547329.app554478.Audio104987 this$0;
    
    Audio104987$19(com.mivorio.dev547329.app554478.Audio104987 audio104987) {
        this.this$0 = audio104987;
    }
    
    @Override
    public final void run() {
        // Removes dialog 3, then shows the error toast for Toast.LENGTH_LONG, whose value is 1.
        this.this$0.removeDialog(3);
        (Toast.makeText((android.content.Context)this.this$0, R.string.unable_to_get_track_info, 1))
            .show();
    }
}
