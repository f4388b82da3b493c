package com.mivorio.dev547329.app554478;

/**
 * Shows track info using only the item's title and description. The other fields are blanked so no
 * earlier track's values remain.
 */
final class Audio104969$18 implements Runnable
{
	final Audio104969 owner;
	final AudioItem item;
	
	Audio104969$18(Audio104969 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
      owner.removeDialog(3);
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
		owner.showDialog(2);   
	}
   
}
