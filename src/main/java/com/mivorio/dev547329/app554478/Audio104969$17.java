package com.mivorio.dev547329.app554478;

/**
 * Fills the owner's track info fields from the item and loaded metadata, then swaps dialog 3 for
 * dialog 2.
 */
final class Audio104969$17 implements TrackInfoListener
{
	final Audio104969 owner;
	final AudioItem item;
	
	Audio104969$17(Audio104969 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo info) {
      owner.removeDialog(3);
      owner.currentTask = null;
      owner.trackInfoTitle = item.title;
     	if(info != null) {
     		owner.trackInfoArtist = info.artist;
     		owner.trackInfoAlbum = info.album;
     		owner.trackInfoYear = info.year;
     	}
     	else {
     		// Null metadata blanks these fields so values from an earlier track do not linger.
     		owner.trackInfoArtist = "";
     		owner.trackInfoAlbum = "";
     		owner.trackInfoYear = "";
     	}
     	owner.trackInfoShoutcast = "";
     	owner.trackInfoDescription = item.description;
     	owner.trackInfoScrollY = 0;
     	owner.showingTrackInfo = true;
     	owner.pendingItem = null;
     	owner.showDialog(2);
	}
	
}
