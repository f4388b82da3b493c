/*
 * Runnable posted when a track info lookup on an Audio104969 owner fails. It removes the progress
 * dialog first and then shows the long failure toast.
 */
package com.mivorio.dev547329.app554478;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user track info could not be fetched.
 */
final class Audio104969ToastTask implements Runnable
{
	final Audio104969 owner;
	
	Audio104969ToastTask(Audio104969 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run() {
        owner.removeDialog(Audio104969.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
   
}
