package com.mivorio.dev547329.app554478;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio104969$19 implements Runnable
{
	final Audio104969 owner;
	
	Audio104969$19(Audio104969 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run() {
        owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
   
}
