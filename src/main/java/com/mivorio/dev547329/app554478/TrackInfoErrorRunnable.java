package com.mivorio.dev547329.app554478;

import android.widget.Toast;

/** The end of a failed track-info lookup on a screen (Audio104986, Audio104989). */
final class TrackInfoErrorRunnable implements Runnable {
    private final MivorioActivity activity;

    TrackInfoErrorRunnable(MivorioActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 first so it doesn't stay up behind the error toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
