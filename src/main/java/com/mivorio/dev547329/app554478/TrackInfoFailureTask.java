/*
 * Runnable that closes the screen's getting-track-info dialog and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev547329.app554478;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
	final Audio104984 audio;

	TrackInfoFailureTask(final Audio104984 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio104984.DIALOG_GETTING_TRACK_INFO_ID);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
