/*
 * Ends a lookup on its Audio104969 owner. It clears the running task and the pending item, writes
 * every info field and a zero scroll, and sets showingTrackInfo, all before showDialog is called,
 * so the dialog is asked for only after its values are in place.
 */
package com.mivorio.dev547329.app554478;

/**
 * Shows track info using only the item's title and description. The other fields are blanked so no
 * earlier track's values remain.
 */
final class Audio104969ShowInfoTask implements Runnable
{
	final Audio104969 owner;
	final AudioItem item;
	
	Audio104969ShowInfoTask(Audio104969 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
      owner.removeDialog(Audio104969.DIALOG_GETTING_TRACK_INFO);
      owner.currentTask = null;
      owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio104969.DIALOG_TRACK_INFO);   
	}
   
}
