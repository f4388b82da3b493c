/*
 * Reports a failed track info lookup to the user with a long toast.
 */
package com.mivorio.dev547329.app554478;

import android.widget.Toast;

final class Audio104978ToastTask implements Runnable {
	final Audio104978 owner;
	
	Audio104978ToastTask(Audio104978 owner) {
		super();
		
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Removes the progress dialog before reporting the failure.
		owner.removeDialog(Audio104978.DIALOG_GET_TRACK_INFO);
		
    	// The owner activity serves as the toast's context.
    	Toast.makeText(owner, R.string.unable_to_get_track_info,
    			Toast.LENGTH_LONG).show();
	}
}
