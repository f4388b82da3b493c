package com.mivorio.dev547329.app554478;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio104989 audio;

	TrackInfoErrorRunnable(Audio104989 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
