package com.mivorio.dev547329.app554478;

/**
 * Displays info about the last viewed AudioItem.
 */
final class Audio104978TrackInfoCallback implements TrackInfoListener {
	final Audio104978 owner;
	/**
	 * Info about the selected track (to get its title and description).
	 */
	final AudioItem item;
	
	Audio104978TrackInfoCallback(Audio104978 owner, AudioItem item) {
		super();
		
    	this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo info) {
		// The progress dialog is removed before the track info dialog is shown.
		owner.removeDialog(Audio104978.DIALOG_GET_TRACK_INFO);
    	owner.infoTask = null;
    	
    	owner.trackInfoTitle = item.title;
      	// Without info, the fields are blanked so values from a previously shown track do not
      	// appear.
      	if (info != null) {
      		owner.trackInfoArtist = info.artist;
      		owner.trackInfoAlbum = info.album;
      		owner.trackInfoYear = info.year;
      	} else {
      		owner.trackInfoArtist = "";
      		owner.trackInfoAlbum = "";
      		owner.trackInfoYear = "";
      	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	
    	owner.trackInfoScrollY = 0;
    	owner.showingTrackInfo = true;
    	owner.trackInfoItem = null;
    	// Shown last, after every field and the layout have been set, so the dialog reads current
    	// values.
    	owner.showDialog(Audio104978.DIALOG_TRACK_INFO);
	}
}
