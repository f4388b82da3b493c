/*
 * Ends a tag lookup for one item on an Audio104969 owner and swaps its progress dialog for the
 * track info dialog. The task reference is cleared at once, but the pending item is cleared only
 * after all fields are written, just before showDialog. The shoutcast text is always blanked
 * because TrackInfo supplies only artist, album and year, and the scroll restarts at zero.
 */
package com.mivorio.dev547329.app554478;

/**
 * Fills the owner's track info fields from the item and loaded metadata, then swaps the progress
 * dialog for the track info dialog.
 */
final class Audio104969TrackInfoCallback implements TrackInfoListener
{
	final Audio104969 owner;
	final AudioItem item;
	
	Audio104969TrackInfoCallback(Audio104969 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo info) {
      owner.removeDialog(Audio104969.DIALOG_GETTING_TRACK_INFO);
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
     	owner.showDialog(Audio104969.DIALOG_TRACK_INFO);
	}
	
}
