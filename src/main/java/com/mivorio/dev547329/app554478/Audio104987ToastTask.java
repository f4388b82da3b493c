/*
 * Runnable that reports a failed track info lookup on Audio104987. Unlike the other two runnables,
 * it does not call stopRefreshSpinner or touch any owner field.
 */
package com.mivorio.dev547329.app554478;

import android.widget.Toast;

final class Audio104987ToastTask implements Runnable {
    final Audio104987 owner;
    
    Audio104987ToastTask(Audio104987 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // Removes the progress dialog, then shows the error toast for Toast.LENGTH_LONG.
        owner.removeDialog(Audio104987.DIALOG_GET_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
