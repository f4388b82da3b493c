/*
 * Shows the track info dialog for an item from its title and description alone: it drops the
 * progress dialog, clears the owner's pending task and item, and opens the dialog scrolled to the
 * top.
 */
package com.mivorio.dev547329.app554478;

final class Audio104978ShowInfoTask implements Runnable {
	final Audio104978 owner;
	final AudioItem item;
	
	Audio104978ShowInfoTask(Audio104978 owner, AudioItem item) {
		super();
		
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio104978.DIALOG_GET_TRACK_INFO);
		owner.infoTask = null;
		owner.trackInfoItem = null;
		
    	owner.trackInfoTitle = item.title;
      	// The fields with no source here are blanked, so values left from an earlier track are not
      	// shown.
      	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	
		owner.trackInfoScrollY = 0;
    	owner.showingTrackInfo = true;
    	owner.showDialog(Audio104978.DIALOG_TRACK_INFO);
	}
}
