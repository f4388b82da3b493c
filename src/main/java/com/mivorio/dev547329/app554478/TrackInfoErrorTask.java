package com.mivorio.dev547329.app554478;

import android.widget.Toast;

final class TrackInfoErrorTask
        implements Runnable {

    final Audio104974 audio;

    TrackInfoErrorTask(Audio104974 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // The progress dialog is dismissed first so the toast isn't hidden behind it.
        audio.removeDialog(Audio104974.DIALOG_GET_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
